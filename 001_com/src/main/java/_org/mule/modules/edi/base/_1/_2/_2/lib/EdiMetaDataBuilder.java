/*
 * Turns an EDI schema into a Mule dynamic metadata tree. buildStructures walks each structure in
 * the schema and hands it to the subclass's buildStructure, which can call buildStructureDetails
 * to add id, name and the heading, detail and summary sections. Those sections recurse through
 * buildComps into loops and groups, then through buildSegment and buildSegmentComps, which add
 * elements as typed simple fields. A component whose count is not 1 becomes a list of objects,
 * while a count of 1 gives a single nested object. Unused components and envelope segments are
 * left out.
 */
package _org.mule.modules.edi.base._1._2._2.lib;

import com.garletia.flatfile._1._2._3.lib.lexical.TypeFormatConstants;
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema;
import com.garletia.flatfile._1._2._3.lib.schema.SchemaJavaValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.common.metadata.datatype.DataType;

import scala.collection.Iterator;
import scala.collection.convert.WrapAsJava$;

/**
 * Builds Mule metadata from an EDI schema.
 */
public abstract class EdiMetaDataBuilder {

    /**
     * Only the six generic types put below have an entry; buildSegmentComps looks up each
     * element's data type here.
     */
    private final static Map<TypeFormatConstants.GenericType, DataType> typeConvert = new HashMap<>();

    static {
        typeConvert.put(TypeFormatConstants.GenericType.STRING, DataType.STRING);
        typeConvert.put(TypeFormatConstants.GenericType.INTEGER, DataType.INTEGER);
        typeConvert.put(TypeFormatConstants.GenericType.REAL, DataType.DECIMAL);
        typeConvert.put(TypeFormatConstants.GenericType.DATE, DataType.DATE);
        typeConvert.put(TypeFormatConstants.GenericType.DATETIME, DataType.DATE_TIME);
        typeConvert.put(TypeFormatConstants.GenericType.BOOLEAN, DataType.BOOLEAN);
    }

    /**
     * Schema shared by every build method, also used in buildComps to find the EDI form for the
     * envelope-segment check.
     */
    protected final EdiSchema schema;

    public EdiMetaDataBuilder(EdiSchema schema) {
        this.schema = schema;
    }

    /**
     * Generate the available structures from the schema as metadata, each as a list
     * under the given structures key.
     */
    public void buildStructures(DynamicObjectBuilder<?> root, String structKey, boolean read) {
        final DynamicObjectBuilder<?> structuresMap = root.addDynamicObjectField(structKey);
        // On a Scala iterator, isEmpty is the negation of hasNext, so the loop visits each
        // structure key once.
        final Iterator<String> keys = schema.structures().keysIterator();
        while (!keys.isEmpty()) {
            EdiSchema.Structure structure = schema.structures().apply(keys.next());
            // add a list container for the template key -> template field list.
            DynamicObjectBuilder<?> tranMap = structuresMap.addList(structure.ident()).ofDynamicObject(structure.ident());
            // The read flag is passed through unchanged; only the subclass decides what it
            // changes.
            buildStructure(structure, read, tranMap);
        }
    }

    /**
     * Subclasses fill the list element container for one structure, typically by calling
     * buildStructureDetails.
     */
    protected abstract void buildStructure(EdiSchema.Structure structure, boolean read, DynamicObjectBuilder<?> container);

    protected void buildStructureDetails(EdiSchema.Structure structure, DynamicObjectBuilder<?> container) {
        container.addSimpleField(SchemaJavaValues.structureId(), DataType.STRING);
        container.addSimpleField(SchemaJavaValues.structureName(), DataType.STRING);

        // An absent section gets an empty list, so buildComps still adds an empty object under the
        // section key and the metadata shape stays the same whether or not the schema defines that
        // section.
        List<EdiSchema.StructureComponent> comps = Collections.emptyList();
        if(structure.heading().isDefined()) {
            comps = WrapAsJava$.MODULE$.seqAsJavaList(structure.heading().get().items());
        }
        // Sections are added with repeat false, so each is a single nested object rather than a
        // list.
        buildComps(comps, SchemaJavaValues.structureHeading(), false, container);

        comps = Collections.emptyList();
        if(structure.detail().isDefined()) {
            comps = WrapAsJava$.MODULE$.seqAsJavaList(structure.detail().get().items());
        }
        buildComps(comps, SchemaJavaValues.structureDetail(), false, container);

        comps = Collections.emptyList();
        if(structure.summary().isDefined()) {
            comps = WrapAsJava$.MODULE$.seqAsJavaList(structure.summary().get().items());
        }
        buildComps(comps, SchemaJavaValues.structureSummary(), false, container);
    }

    protected void buildComps(List<EdiSchema.StructureComponent> comps, String key, boolean repeat, DynamicObjectBuilder<?> parent) {
        DynamicObjectBuilder<?> wrapper;
        // repeat picks a list of objects or one nested object under key; either way the children
        // below are added to that wrapper.
        if (repeat) {
            wrapper = parent.addList(key).ofDynamicObject(key);
        } else {
            wrapper = parent.addDynamicObjectField(key);
        }
        for(EdiSchema.StructureComponent comp : comps) {
            // Compares against the Scala singleton for unused usage by reference; such components
            // add nothing at all.
            if(comp.usage() == EdiSchema.UnusedUsage$.MODULE$) {
                continue;
            } else if(comp instanceof EdiSchema.ReferenceComponent) {
                // Don't add envelope segments
                if (!schema.ediVersion().ediForm().isEnvelopeSegment(((EdiSchema.ReferenceComponent) comp).segment().ident())) {
                    buildSegment((EdiSchema.ReferenceComponent) comp, wrapper);
                }
            } else if(comp instanceof EdiSchema.LoopWrapperComponent) {
                EdiSchema.LoopWrapperComponent wrapComp = (EdiSchema.LoopWrapperComponent) comp;
                // Recurses on the wrapped loop's items under the wrapped key; a loop count of 1
                // gives one nested object, any other count gives a list.
                buildComps(WrapAsJava$.MODULE$.seqAsJavaList(wrapComp.wrapped().seq().items()), wrapComp.wrapped().key(), wrapComp.count() != 1, wrapper);
            } else if(comp instanceof EdiSchema.GroupComponent) {
                EdiSchema.GroupComponent groupComp = (EdiSchema.GroupComponent) comp;
                // Groups recurse the same way, using the group's own key and count.
                buildComps(WrapAsJava$.MODULE$.seqAsJavaList(groupComp.seq().items()), groupComp.key(), groupComp.count() != 1, wrapper);
            } else {
                // Any other component type stops the build instead of being dropped silently.
                throw new IllegalStateException("Structure component of unknown type");
            }
        }
    }

    protected void buildSegment(EdiSchema.ReferenceComponent ref, DynamicObjectBuilder<?> parent) {
        final EdiSchema.Segment segment = ref.segment();
        final DynamicObjectBuilder<?> container;
        // A segment with count 10, for example, becomes a list under the reference key whose
        // objects are named by the segment name; count 1 becomes one nested object.
        if(ref.count() != 1) {
            container = parent.addList(ref.key()).ofDynamicObject(segment.name());
        } else {
            container = parent.addDynamicObjectField(ref.key());
        }
        buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(segment.components()), container);
    }

    protected void  buildSegmentComps(List<EdiSchema.SegmentComponent> comps, DynamicObjectBuilder<?> parent) {
        for(EdiSchema.SegmentComponent comp : comps) {
            if (comp instanceof EdiSchema.ElementComponent) {
                final EdiSchema.Element element = ((EdiSchema.ElementComponent)comp).element();
                // The element's generic type is translated through typeConvert; the label joins
                // key and name with " - ".
                final DataType dataType = typeConvert.get(element.typeFormat().genericType());
                parent.addSimpleField(comp.key(), dataType).setLabel(comp.key() + " - " + comp.name());
            } else if(comp instanceof EdiSchema.CompositeComponent) {
                EdiSchema.Composite composite = ((EdiSchema.CompositeComponent) comp).composite();
                // A single composite is flattened, so its components land directly in the parent
                // with no extra nesting level.
                if(comp.count() == 1) {
                    buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(composite.components()), parent);
                } else {
                    // A repeating composite gets a list whose object name joins the component name
                    // and the composite ident with " : ".
                    DynamicObjectBuilder<?> wrapper = parent.addList(comp.key()).ofDynamicObject(comp.name() + " : " + composite.ident());
                    buildSegmentComps(WrapAsJava$.MODULE$.seqAsJavaList(composite.components()), wrapper);
                }
            } else {
                // Components other than elements and composites stop the build.
                throw new IllegalStateException("Segment component of unknown type");
            }
        }
    }

}
