/*
 * Reads and writes X12 EDI as a Mule connector, converting between EDI text and nested Java maps.
 * onStart must run after every setter: it loads the schemas, adding one acknowledgment structure
 * if asked, and in local mode copies the module's settings into x12Config. read parses an input
 * stream into a map, either directly or, in B2B provider mode, from the buffered payload while
 * also recording the inbound transmission. write fills interchange and group header defaults into
 * the caller's map, checks the delimiters and picks a configuration, which in provider mode is
 * fetched per partner pair. It then returns an OutputHandler that attaches a structure schema to
 * each transaction set and streams the output, assigning control numbers through an
 * X12NumberProvider.
 */
package org.mule.modules.edi.x12;

import _org.mule.modules.edi.base._1._2._2.lib.BaseEdiModule;
import _org.mule.modules.edi.base._1._2._2.lib.TapOutputStream;
import _org.mule.modules.edi.base._1._2._2.lib.TransmissionSupport;

import com.garletia.api.b2b.B2BProviderException;
import com.garletia.api.b2b.Direction;
import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.transmission.Transmission;
import com.garletia.api.b2b.transmission.TransmissionSession;
import com.garletia.api.b2b.transmission.TransmissionType;
import com.garletia.flatfile._1._2._3.lib.lexical.X12Constants;
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema;
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchemaVersion;
import com.garletia.flatfile._1._2._3.lib.schema.SchemaJavaValues;
import com.garletia.flatfile._1._2._3.lib.schema.X12Acknowledgment;
import com.garletia.flatfile._1._2._3.lib.schema.X12InterchangeParser;
import com.garletia.flatfile._1._2._3.lib.schema.X12NumberProvider;
import com.garletia.flatfile._1._2._3.lib.schema.X12SchemaDefs;
import com.garletia.flatfile._1._2._3.lib.schema.X12SchemaWriter;
import com.garletia.flatfile._1._2._3.lib.schema.X12WriterConfig;
import com.garletia.flatfile._1._2._3.lib.schema.YamlReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.mule.api.MuleEvent;
import org.mule.api.annotations.param.MetaDataStaticKey;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.transport.OutputHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.util.Try;

/**
 * Anypoint Connector for EDI Parsing for X12 EDI transactions
 *
 */
public class X12EdiModule extends BaseEdiModule {

  /**
   * Encodings offered for reading and writing. Each constant resolves its Charset once, when the
   * enum is initialised, so read and write reuse the same object rather than looking the name up
   * per message.
   */
  public enum X12CharacterEncoding {
    ASCII("ASCII"),
    ISO8859_1("ISO-8859-1"),
    IBM1047("IBM1047"),
    UTF8("UTF-8");

    public final Charset characterSet;
    X12CharacterEncoding(String name) {
      characterSet = Charset.forName(name);
    }
  }

  /**
   * Wraps the parser library's character restriction. Its flags() table is the allow-list that
   * validateStringProperty indexes by character code, and write passes it to X12WriterConfig.
   */
  public enum X12CharacterRestriction {
    BASIC(X12Constants.CharacterRestriction.BASIC),
    EXTENDED(X12Constants.CharacterRestriction.EXTENDED),
    UNRESTRICTED(X12Constants.CharacterRestriction.UNRESTRICTED);

    public final X12Constants.CharacterRestriction characterRestriction;
    X12CharacterRestriction(X12Constants.CharacterRestriction set) {
      characterRestriction = set;
    }
  }

  /**
   * Line-ending text passed to X12WriterConfig when writing. NONE supplies the empty string, so no
   * line break text is given to the writer.
   */
  public enum SegmentWhitespace {
    NONE(""),
    LF("\n"),
    LFCR("\r\n"),
    CR("\r");

    public final String whitespace;
    SegmentWhitespace(String white) {
      whitespace = white;
    }
  }

  /**
   * Within this class it is only used to log failures while recording an outbound transmission.
   */
  private static final Logger logger = LoggerFactory.getLogger(X12EdiModule.class);

  /**
   * Snapshot of the local settings, built in onStart only when no B2B provider is used. write
   * reads this object rather than the fields, so setters called after onStart do not change
   * written output.
   */
  private X12Config x12Config;
  private List<String> schemas;
  /**
   * Chooses between the local snapshot and per-partner configuration fetched from the B2B
   * provider. onStart, read, write and the returned OutputHandler all branch on it.
   */
  private Boolean useB2BProvider = false;

  /**
   * Fallback identities for write. They are used only when the message map lacks the matching
   * header value; in that case nonnull weighs them against the operation arguments.
   */
  private String interchangeIdQualifierSelf;
  private String interchangeIdSelf;
  private String groupIdSelf;
  private String interchangeIdQualifierPartner;
  private String interchangeIdPartner;
  private String groupIdPartner;

  /**
   * read uses this field directly in both modes to decode input, independent of x12Config.
   */
  private X12CharacterEncoding characterEncoding;
  private X12CharacterRestriction stringCharacterSet;
  private Character stringSubstitutionChar;
  private String versionIdentifierSuffix;

  /**
   * Parse-time failure switches. In the shown code they only reach the parser through the
   * x12Config copy made in createLocalX12Config.
   */
  private boolean valueLengthErrorFail;
  private boolean invalidCharacterInValueFail;
  private boolean wrongValuesRepeatsFail;
  private boolean unknownsSegmentFail;
  private boolean segmentOutOfOrderFail;
  private boolean unusedSegmentPresentFail;
  private boolean wrongSegmentsRepeatsFail;
  private boolean reportSegmentErrors;

  /**
   * Uniqueness switches for incoming control numbers, copied into x12Config in onStart.
   */
  private boolean requireUniqueInterchangeNumbers;
  private boolean requireUniqueGroupNumbers;
  private boolean requireUniqueTransactionNumbers;

  /**
   * Together these decide what onStart adds to the loaded schemas. includeFASchema off adds no
   * acknowledgment structure; on, it adds the 999 structure when generate999Acks is set, otherwise
   * the 997 one.
   */
  private boolean generate999Acks;
  private boolean includeFASchema;

  /**
   * Raw string forms of the delimiters. The getters and createLocalX12Config turn each into a
   * single Character through ParserUtils.convertToProperty.
   */
  private String dataSeparator;
  private String componentSeparator;
  private String repetitionSeparator;
  private String segmentTerminator;
  private SegmentWhitespace lineEnding;

  /**
   * When set, the write path takes group or set numbers from getNextInteger, keyed by interchange
   * and party codes. When clear, it counts up locally within each interchange or group.
   */
  private boolean sendUniqueGroupNumbers;
  private boolean sendUniqueTransactionNumbers;
  private String implementationConventionReference;

  /**
   * Starting control numbers. The setters keep each in 0 through 999999999 by using
   * validateNumberProperty.
   */
  private int initialInterchangeNumber;
  private int initialGroupNumber;
  private int initialSetNumber;
  private boolean ackRequested;
  /**
   * Limited by its setter to I, P or T. write puts it in the interchange map as a one-character
   * string when the map has no usage indicator.
   */
  private Character defaultUsageIndicator;

  /**
   * Injected by Mule and handed to the base class through getRegistry.
   */
  @Inject private MuleRegistry registry;
  public void setRegistry(MuleRegistry registry) {
    this.registry = registry;
  }
  @Override
  protected MuleRegistry getRegistry() {
    return registry;
  }

  /**
   * Startup order matters: schemas load first, then in local mode the settings are copied into
   * x12Config, and only then is doStart called. read and write need that snapshot in local mode.
   */
  public void onStart() throws Exception {

    // Version handed to loadSchemas together with the acknowledgment list, for the X12 form.
    EdiSchemaVersion dfltVersion = new EdiSchemaVersion(EdiSchema.convertEdiForm("X12"), "005010");
    if (includeFASchema) {
      // Only one acknowledgment structure goes into this list, so this step never registers 997
      // and 999 together.
      List<EdiSchema.Structure> acks = Collections.singletonList(generate999Acks ? X12Acknowledgment.trans999() : X12Acknowledgment.trans997());
      loadSchemas(acks, dfltVersion);
    } else {
      loadSchemas(null, dfltVersion);
    }

    // In provider mode no local snapshot is built; write fetches a configuration from the provider
    // on each call instead.
    if (!useB2BProvider) {
      x12Config = createLocalX12Config();
    }

    doStart();
  }


  /**
   *
   * @param ediContent {@sample json EDI template according to the defined schema.}
   * @param event Automically set by Mule.
   * @return Map of parsed X12 hierarchy
   */
  @SuppressWarnings("unchecked")
  @Inject
  @MetaDataStaticKey(type = "InMessage")
  public Map<String,Object> read(InputStream ediContent, MuleEvent event) throws Exception {

    // The null check runs in both modes, even though provider mode parses the event payload bytes
    // rather than ediContent.
    if (ediContent == null) {
      throw new RuntimeException("Couldn't get the file");
    }
    Map<String,Object> parsedX12;

    if (useB2BProvider) {
      loadB2BProvider();

      // In provider mode the whole payload is read into memory. That way the same bytes can be
      // parsed and also passed to trackInboundTransmission.
      byte[] payload = event.getMessage().getPayloadAsBytes();

      // Provider mode parses with an envelope handler built from the provider and this module.
      // Direct mode uses DirectEnvelopeHandler. Both modes decode with the module's
      // characterEncoding field.
      X12InterchangeParser parser = new X12InterchangeParser(new ByteArrayInputStream(payload), characterEncoding.characterSet, new B2BProviderEnvelopeHandler(b2bProvider, this));

      parsedX12 = parse(parser);

      // Tracking follows the parse, and parse rethrows any parser failure, so a message that fails
      // to parse is never recorded as an inbound transmission.
      TransmissionSession transmissionSession =
        transmissionSupport.trackInboundTransmission(event, payload, parsedX12, TransmissionType.X12);
      // The session is stored as a flow variable under the shared key so later steps of the same
      // flow can reach it.
      event.setFlowVariable(TransmissionSupport.B2B_TRANSMISSION_SESSION_FLOW_VARIABLE_KEY, transmissionSession);
    } else {
      // Direct mode hands the caller's stream straight to the parser without buffering it.
      X12InterchangeParser parser = new X12InterchangeParser(ediContent, characterEncoding.characterSet, new DirectEnvelopeHandler(this));
      parsedX12 = parse(parser);
    }

    return parsedX12;
  }

  /**
   * Write EDI file according to the X12 EDI Schema selected {@sample /META-INF/samples/default.json
   * default template}
   * 
   * @param interIdQualSelf The interchange sender ID qualifier
   * @param interIdSelf The interchange sender ID
   * @param grpIdSelf The group application sender code
   * @param interIdQualPartner The interchange receiver ID qualifier
   * @param interIdPartner The interchange receiver ID
   * @param grpIdPartner The group application receiver code
   * @param event automatically set by Mule.
   * @param map Map of parsed X12 hierarchy {@sample /META-INF/samples/SampleJavaValues.java Sample
   *        Java}
   * @return Outputhandler for X12 EDI Write.
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  @Inject
  public OutputHandler write(@MetaDataStaticKey(type = "OutMessage") Map<String, Object> map,
      String interIdQualSelf, String interIdSelf, String grpIdSelf, String interIdQualPartner,
      String interIdPartner, String grpIdPartner, MuleEvent event) throws Exception {
    // The caller's map is changed in place. Missing group and interchange sub-maps are created,
    // and header defaults are written into them before the handler is built.
    Map<String, Object> gmap = (Map<String, Object>) map.get(SchemaJavaValues.groupKey());
    if (gmap == null) {
      gmap = new HashMap<String, Object>();
      map.put(SchemaJavaValues.groupKey(), gmap);
    }
    Map<String, Object> imap = (Map<String, Object>) map.get(SchemaJavaValues.interchangeKey());
    if (imap == null) {
      imap = new HashMap<String, Object>();
      map.put(SchemaJavaValues.interchangeKey(), imap);
    }
    // For each identity, a value already in the map wins. Only when the map has none is nonnull
    // applied to the operation argument and the module field.
    String selectedInterIdQualSelf =
        imap.get(X12SchemaDefs.interSenderQualKey()) == null ? nonnull(interIdQualSelf,
            interchangeIdQualifierSelf) : (String) imap.get(X12SchemaDefs.interSenderQualKey());
    String selectedInterIdSelf =
        imap.get(X12SchemaDefs.interSenderInfoKey()) == null ? nonnull(interIdSelf, interchangeIdSelf)
            : (String) imap.get(X12SchemaDefs.interSenderInfoKey());
    String selectedGrpIdSelf =
        gmap.get(X12SchemaDefs.groupApplicationSenderKey()) == null ? nonnull(grpIdSelf, groupIdSelf)
            : (String) gmap.get(X12SchemaDefs.groupApplicationSenderKey());

    String selectedInterIdQualPartner =
        imap.get(X12SchemaDefs.interReceiverQualKey()) == null ? nonnull(interIdQualPartner,
            interchangeIdQualifierPartner) : (String) imap.get(X12SchemaDefs.interReceiverQualKey());
    String selectedInterIdPartner =
        imap.get(X12SchemaDefs.interReceiverInfoKey()) == null ? nonnull(interIdPartner, interchangeIdPartner)
            : (String) imap.get(X12SchemaDefs.interReceiverInfoKey());

    String selectedGrpIdPartner =
        gmap.get(X12SchemaDefs.groupApplicationReceiverKey()) == null ? nonnull(grpIdPartner,
            groupIdPartner) : (String) gmap.get(X12SchemaDefs.groupApplicationReceiverKey());

    // Holds whichever configuration drives this write: the local snapshot, or one mapped from the
    // provider for this sender and receiver pair.
    X12Config writeX12Config;
    if (useB2BProvider) {
      loadB2BProvider();

      // initialInterchangeNumber, initialGroupNumber and initialSerNumber can be 0.
      QueryObject queryObject = queryObjectFactory.create();
      // The lookup key is the chosen sender and receiver interchange IDs plus the first five
      // characters of the combined schema version. For example, a version of 005010 gives 00501.
      queryObject.put("fromPartyIdentifier", selectedInterIdSelf);
      queryObject.put("toPartyIdentifier", selectedInterIdPartner);
      queryObject.put("version", getCombinedSchema().ediVersion().version().substring(0, 5));

      Config writeB2BProviderConfig = b2bProvider.getConfig(ConfigType.X12, Direction.OUTBOUND, queryObject);
      // A missing provider config stops the write call before any output handler exists, and the
      // exception text includes the lookup key.
      if (writeB2BProviderConfig == null) {
        throw new Exception(
            "Queried registered B2B Provider for X12 write config but none was found. Check your configuration. Lookup key used was: "
                + queryObject.toString());
      }
      writeX12Config = mapB2BProviderWriteConfigToX12Config(writeB2BProviderConfig);
    } else {
      writeX12Config = x12Config;
    }

    // Four delimiters in a fixed order: data separator, component separator, repetition separator,
    // segment terminator. A map value overrides the configured characters but must be exactly four
    // characters long.
    String delims = (String) map.get(SchemaJavaValues.delimiterCharacters());
    if (delims == null) {
      delims = new String(new char[] {writeX12Config.getDataSeparator(),
          writeX12Config.getComponentSeparator(), writeX12Config.getRepetitionSeparator(),
          writeX12Config.getSegmentTerminator()});
    } else if (delims.length() != 4) {
      throw new IllegalArgumentException(SchemaJavaValues.delimiterCharacters()
          + " value must be 4 characters: '" + delims + "'");
    }
    // Each delimiter must be neither a letter nor a digit, except U in the repetition slot (index
    // 2), and all four must differ. For example, *:U~ passes, *:*~ fails as a duplicate at index
    // 2, and U*:~ fails because U sits at index 0.
    Set<Character> chars = new HashSet<Character>();
    for (int i = 0; i < 4; ++i) {
      char delim = delims.charAt(i);
      // alpha-numeric, except 'U' as repetition separator
      if ((Character.isAlphabetic(delim) || Character.isDigit(delim)) && (i != 2 || delim != 'U')) {
        throw new IllegalArgumentException("Invalid delimiter character: '" + delim + "'");
      }
      if (!chars.add(delim)) {
        throw new IllegalArgumentException("Duplicate delimiter character: '" + delim + "'");
      }
    }
    // Effectively final copy so the anonymous OutputHandler can capture the checked delimiters.
    final String useDelims = delims;

    // These defaults apply only when the key is absent, so an explicit entry, even a null one, is
    // kept. The acknowledgment request becomes "1" or "0".
    if (!imap.containsKey(X12SchemaDefs.interAckRequestedKey())) {
      imap.put(X12SchemaDefs.interAckRequestedKey(), writeX12Config.isAckRequested() ? "1" : "0");
    }
    // The interchange control version is the first five characters of the combined schema version,
    // matching the provider lookup key above.
    if (!imap.containsKey(X12SchemaDefs.interControlVersionKey())) {
      imap.put(X12SchemaDefs.interControlVersionKey(), getCombinedSchema().ediVersion().version()
          .substring(0, 5));
    }
    if (!imap.containsKey(X12SchemaDefs.interUsageIndicatorKey())) {
      imap.put(X12SchemaDefs.interUsageIndicatorKey(), new String(new char[] {writeX12Config
          .getDefaultUsageIndicator()}));
    }

    // Passes the chosen identities to setNullDefault for the interchange and group header keys.
    // The group responsible agency is given "X".
    setNullDefault(X12SchemaDefs.interSenderQualKey(), selectedInterIdQualSelf, imap);
    setNullDefault(X12SchemaDefs.interSenderInfoKey(), selectedInterIdSelf, imap);
    setNullDefault(X12SchemaDefs.interReceiverQualKey(), selectedInterIdQualPartner, imap);
    setNullDefault(X12SchemaDefs.interReceiverInfoKey(), selectedInterIdPartner, imap);
    setNullDefault(X12SchemaDefs.groupApplicationSenderKey(), selectedGrpIdSelf, gmap);
    setNullDefault(X12SchemaDefs.groupApplicationReceiverKey(), selectedGrpIdPartner, gmap);
    setNullDefault(X12SchemaDefs.groupResponsibleAgencyKey(), "X", gmap);

    // The group version is the full schema version plus the optional suffix. For example, 005010
    // with suffix X222 gives 005010X222, and a null suffix adds nothing.
    String versionId = getCombinedSchema().ediVersion().version()
        + (writeX12Config.getVersionIdentifierSuffix() == null ? "" : writeX12Config.getVersionIdentifierSuffix());
    setNullDefault(X12SchemaDefs.groupVersionReleaseIndustryKey(), versionId, gmap);
    // The convention reference is added only if isEmpty rejects it as empty. It goes into the
    // set-level map, created if missing, and put overwrites any value already there.
    if (!isEmpty(writeX12Config.getImplementationConventionReference())) {
      Map<String, Object> smap = (Map<String, Object>) map.get(X12SchemaDefs.setKey());
      if (smap == null) {
        smap = new HashMap<String, Object>();
        map.put(X12SchemaDefs.setKey(), smap);
      }
      smap.put(X12SchemaDefs.setImplementationConventionKey(), writeX12Config
          .getImplementationConventionReference());
    }
    // Everything above runs when the write operation is invoked. The bytes are produced later,
    // when Mule calls this handler, using the captured map, configuration, delimiters and
    // identities.
    return new OutputHandler() {
      @SuppressWarnings("unchecked")
      public void write(MuleEvent onWriteEvent, OutputStream output) throws IOException {
        // Collects a copy of the output only for provider-mode tracking. In direct mode nothing is
        // written to it.
        ByteArrayOutputStream tapStream = new ByteArrayOutputStream();

        // -1 is passed to X12WriterConfig when no substitution character is configured. Otherwise
        // the character's code is passed.
        int subChar = writeX12Config.getStringSubstitutionChar() == null ? -1 : (int) writeX12Config
            .getStringSubstitutionChar();
        X12WriterConfig config =
            new X12WriterConfig(true, writeX12Config.getStringCharacterSet().characterRestriction,
                subChar, writeX12Config.getCharacterEncoding().characterSet, useDelims,
                writeX12Config.getLineEnding().whitespace);

        // Walks three levels: version key, then transaction set ID, then the list of set maps. A
        // missing level falls back to an empty collection, so the loops simply do nothing.
        Map<String, Object> verMap =
            (Map<String, Object>) getOrDefault(map, X12SchemaDefs.transactionsMap(),
                Collections.EMPTY_MAP);
        for (String vkey : verMap.keySet()) {
          Map<String, Object> transMap =
              (Map<String, Object>) getOrDefault(verMap, vkey, Collections.EMPTY_MAP);
          for (String tkey : transMap.keySet()) {
            List<Map<String, Object>> sets =
                (List<Map<String, Object>>) getOrDefault(transMap, tkey, Collections.EMPTY_LIST);
            if (!sets.isEmpty()) {
              EdiSchema.Structure structure = null;
              // In provider mode a schema may be fetched per message type as YAML text. The
              // query's version comes from the first set's Interchange map, and only when that map
              // is present.
              if (useB2BProvider) {
                QueryObject queryObject = queryObjectFactory.create();
                queryObject.put("fromPartyIdentifier", selectedInterIdSelf);
                queryObject.put("toPartyIdentifier", selectedInterIdPartner);
                queryObject.put("messageType", tkey);
                if (sets.get(0).get("Interchange") != null) {
                  queryObject.put("version", ((Map<String, String>) sets.get(0).get("Interchange"))
                    .get(X12SchemaDefs.interControlVersionKey()));
                }

                try {
                  Config transactionSetB2BProviderConfig =
                      b2bProvider.getConfig(ConfigType.X12, Direction.OUTBOUND, queryObject);
                  if (transactionSetB2BProviderConfig != null && transactionSetB2BProviderConfig.get("schema") != null) {
                    YamlReader yamlrdr = new YamlReader();
                    EdiSchema schema =
                        yamlrdr.loadYaml(
                            new StringReader(transactionSetB2BProviderConfig.get("schema")
                                .toString()), BaseEdiModule.CURRENT_DIR_LIST);

                    structure = schema.structures().apply(tkey);
                  }
                } catch (B2BProviderException e) {
                  throw new IOException(e);
                }
              }
              // Used when the provider gave no schema, or in direct mode. vkey.substring(1) drops
              // the key's first character before the version lookup.
              if (structure == null) {
                structure = getStructureSchema(vkey.substring(1), tkey);
              }
              // Every set in the list gets the same structure, resolved once from the list's
              // transaction ID.
              for (Map<String, Object> set : sets) {
                set.put(SchemaJavaValues.structureSchema(), structure);
              }
            }
          }
        }
        // In provider mode output is wrapped together with tapStream, whose bytes are recorded as
        // the transmission content afterwards. Direct mode writes straight to output.
        X12SchemaWriter writer =
            new X12SchemaWriter(useB2BProvider ? new TapOutputStream(output, tapStream) : output,
                new X12NumberProvider() {

                  // Counters that live for the lifetime of this handler. nextInterchange resets
                  // groupNum and nextGroup resets setNum, so local numbering restarts at each
                  // envelope level.
                  int groupNum;
                  int setNum;

                  @Override
                  public String interchangIdentifier(String senderQual, String senderId, String receiverQual,
                      String receiverId) {
                    // The key is the four parts joined with no separator. For example, ZZ, SENDER,
                    // ZZ, RECEIVER give ZZSENDERZZRECEIVER, which then keys getNextInteger and the
                    // group and set keys below.
                    return senderQual + senderId + receiverQual + receiverId;
                  }

                  @Override
                  public int nextInterchange(String interchange) {
                    // Resetting groupNum here means that, without unique group numbers, each
                    // interchange's groups count up from initialGroupNumber. With an initial value
                    // of 1, three groups get 1, 2 and 3.
                    groupNum = writeX12Config.getInitialGroupNumber();
                    int interchangeControlNumber =
                        getNextInteger(interchange, writeX12Config.getInitialInterchangeNumber());

                    return interchangeControlNumber;
                  }

                  @Override
                  public int nextGroup(String interchange, String senderCode, String receiverCode) {
                    setNum = writeX12Config.getInitialSetNumber();
                    int functionalGroupControlNo;
                    // Unique group numbers are keyed by interchange, "*", then sender and receiver
                    // codes. Set numbers use "+" instead, so the two sequences for the same
                    // parties never share a counter key.
                    if (writeX12Config.isSendUniqueGroupNumbers()) {
                      functionalGroupControlNo =
                          getNextInteger(interchange + "*" + senderCode + receiverCode,
                              writeX12Config.getInitialGroupNumber());
                    } else {
                      // Post-increment returns the current value and then advances it.
                      functionalGroupControlNo = groupNum++;
                    }
                    return functionalGroupControlNo;
                  }

                  @Override
                  public String nextSet(String interchange, String senderCode, String receiverCode) {
                    if (writeX12Config.isSendUniqueTransactionNumbers()) {
                      return Integer.toString(getNextInteger(interchange + "+" + senderCode + receiverCode,
                          writeX12Config.getInitialSetNumber()));
                    }

                    // Local set numbers restart at initialSetNumber in every group because
                    // nextGroup resets setNum. With an initial value of 1, a group's sets become
                    // "1" and "2".
                    return Integer.toString(setNum++);
                  }
                }, config);

        // Writing finishes before tracking starts, so tapStream holds the full output when it is
        // recorded.
        writer.write(map).get();
        // Tracking failures are logged and not rethrown; by this point the EDI has already been
        // written to output.
        try {
          if (useB2BProvider) {
            Transmission transmission = transmissionSupport.newTransmission();
            transmission.put("edi", map);
            // The original file name is recorded only when the event carries that inbound
            // property.
            String filename = (String) onWriteEvent.getMessage().getInboundProperty("originalFilename");
            if (filename != null) {
              transmission.put("filename", filename);
            }

            transmission.put("content", tapStream.toByteArray());
            TransmissionSession transmissionSession =
                transmissionSupport.trackTransmission(b2bProvider, onWriteEvent, Direction.OUTBOUND,
                    transmission, TransmissionType.X12);
            onWriteEvent.setFlowVariable(TransmissionSupport.B2B_TRANSMISSION_SESSION_FLOW_VARIABLE_KEY, transmissionSession);
          }
        } catch (Exception e) {
          logger.error(e.getMessage(), e);
        }
      }
    };
  }

  /**
   * Throws if the text is longer than maxl or contains a character the restriction's flags table
   * rejects. Characters whose code lies beyond the table are also rejected. On success it returns
   * the text, so setters can validate and assign in one expression.
   */
  protected String validateStringProperty(String text, int maxl, X12Constants.CharacterRestriction chset, String name) {
    int length = text.length();
    if (length > maxl) {
      throw new IllegalArgumentException("Value '" + text + "' too long for " + name);
    }
    boolean[] allowedChars = chset.flags();
    for (int i = 0; i < length; ++i) {
      char chr = text.charAt(i);
      if (chr >= allowedChars.length || !allowedChars[chr]) {
        throw new IllegalArgumentException("Character '" + chr + "' not allowed in string value " + name);
      }
    }
    return text;
  }

  /**
   * Accepts 0 through 999999999 inclusive, the nine-digit maximum; 0 passes. For example, -1 and
   * 1000000000 both throw.
   */
  protected int validateNumberProperty(int number, String name) {
    if (number > 999999999) {
      throw new IllegalArgumentException("Value '" + number + "' too large for " + name);
    }
    if (number < 0) {
      throw new IllegalArgumentException("Value for " + name + " must be positive");
    }

    return number;
  }

  /**
   * The list of schemas that should be pre-loaded and validated on startup
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<String> getSchemas() {
    return schemas;
  }

  public void setSchemas(List<String> schemas) {
    this.schemas = schemas;
  }

  /**
   * X12 Interchange ID Qualifier for "self" (The code identifying the type of identification number
   * for ISA05.)
   */
  public String getInterchangeIdQualifierSelf() {
    return interchangeIdQualifierSelf;
  }

  public void setInterchangeIdQualifierSelf(String interchangeIdQualifierSelf) {
    // Validated by validateIdProperty with both bounds set to 2.
    this.interchangeIdQualifierSelf =
        validateIdProperty(interchangeIdQualifierSelf, 2, 2, "interchangeIdQualifierSelf");
  }

  /**
   * X12 Interchange ID for "self" (The code size can be between 2-15 characters, see individual schema
   * for actual definition of this element.)
   */
  public String getInterchangeIdSelf() {
    return interchangeIdSelf;
  }

  public void setInterchangeIdSelf(String interchangeIdSelf) {
    // At most 15 characters, all from the EXTENDED set. The same rule applies to the group IDs and
    // the partner interchange ID.
    this.interchangeIdSelf =
        validateStringProperty(interchangeIdSelf, 15, X12Constants.CharacterRestriction.EXTENDED, "interchangeIdSelf");
  }

  /**
   * The initial interchange number to be sent on the first interchange sent to each interchange
   * partner in the range 0-999999999.
   */
  public int getInitialInterchangeNumber() {
    return initialInterchangeNumber;
  }

  public void setInitialInterchangeNumber(int initialInterchangeNumber) {
    // Range checks run when the property is set, so a bad value fails during configuration rather
    // than during a write.
    this.initialInterchangeNumber = validateNumberProperty(initialInterchangeNumber,
        "initialInterchangeNumber");
  }

  /**
   * X12 Group ID for "self" (The code size can be between 2-15 characters, see individual schema for
   * actual definition of this element.)
   */
  public String getGroupIdSelf() {
    return groupIdSelf;
  }

  public void setGroupIdSelf(String groupIdSelf) {
    this.groupIdSelf =
        validateStringProperty(groupIdSelf, 15, X12Constants.CharacterRestriction.EXTENDED, "groupIdSelf");
  }

  /**
   * X12 Interchange ID Qualifier for "partner" (The code identifying the type of identification number
   * for ISA07.)
   */
  public String getInterchangeIdQualifierPartner() {
    return interchangeIdQualifierPartner;
  }

  public void setInterchangeIdQualifierPartner(String interchangeIdQualifierPartner) {
    this.interchangeIdQualifierPartner =
        validateIdProperty(interchangeIdQualifierPartner, 2, 2, "interchangeIdQualifierPartner");
  }

  /**
   * X12 Interchange ID for "partner" (The code size can be between 2-15 characters, see individual
   * schema for actual definition of this element.)
   */
  public String getInterchangeIdPartner() {
    return interchangeIdPartner;
  }

  public void setInterchangeIdPartner(String interchangeIdPartner) {
    this.interchangeIdPartner =
        validateStringProperty(interchangeIdPartner, 15, X12Constants.CharacterRestriction.EXTENDED,
            "interchangeIdPartner");
  }

  /**
   * X12 Group ID for "partner" (The code size can be between 2-15 characters, see individual schema for
   * actual definition of this element.)
   */
  public String getGroupIdPartner() {
    return groupIdPartner;
  }

  public void setGroupIdPartner(String groupIdPartner) {
    this.groupIdPartner =
        validateStringProperty(groupIdPartner, 15, X12Constants.CharacterRestriction.EXTENDED, "groupIdPartner");
  }


  /**
   * Indicates whether an acknowledgement is requested when setting up interchange with interchange
   * partner.
   */
  public boolean getAckRequested() {
    return ackRequested;
  }

  public void setAckRequested(boolean ackRequested) {
    this.ackRequested = ackRequested;
  }

  /**
   * The implementation convention reference issued by the EDI registry authority.
   */
  public String getImplementationConventionReference() {
    return implementationConventionReference;
  }

  public void setImplementationConventionReference(String implementationConventionReference) {
    // At most 35 characters from the EXTENDED set; mapB2BProviderWriteConfigToX12Config applies
    // the same limit to provider values.
    this.implementationConventionReference =
        validateStringProperty(implementationConventionReference, 35, X12Constants.CharacterRestriction.EXTENDED,
            "implementationConventionReference");
  }

  public boolean getValueLengthErrorFail() {
    return valueLengthErrorFail;
  }

  public void setValueLengthErrorFail(boolean valueLengthErrorFail) {
    this.valueLengthErrorFail = valueLengthErrorFail;
  }

  /**
   * The three possible character sets applicable for strings (SNDF).
   */
  public X12CharacterRestriction getStringCharacterSet() {
    return stringCharacterSet;
  }

  public void setStringCharacterSet(X12CharacterRestriction stringCharacterSet) {
    this.stringCharacterSet = stringCharacterSet;
  }

  /**
   * A optional character to replace invalid string values (reference SNDF)
   */
  public Character getStringSubstitutionChar() {
    return stringSubstitutionChar;
  }

  public void setStringSubstitutionChar(Character stringSubstitutionChar) {
    // The substitution character passes validateSeparator before it is stored.
    this.stringSubstitutionChar = validateSeparator(stringSubstitutionChar, "stringSubstitutionChar");
  }


  public boolean getInvalidCharacterInValueFail() {
    return invalidCharacterInValueFail;
  }

  public void setInvalidCharacterInValueFail(boolean invalidCharacterInValueFail) {
    this.invalidCharacterInValueFail = invalidCharacterInValueFail;
  }

  public boolean getWrongValuesRepeatsFail() {
    return wrongValuesRepeatsFail;
  }

  public void setWrongValuesRepeatsFail(boolean wrongValuesRepeatsFail) {
    this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
  }

  public boolean getUnknownsSegmentFail() {
    return unknownsSegmentFail;
  }

  public void setUnknownsSegmentFail(boolean unknownsSegmentFail) {
    this.unknownsSegmentFail = unknownsSegmentFail;
  }

  public boolean getSegmentOutOfOrderFail() {
    return segmentOutOfOrderFail;
  }

  public void setSegmentOutOfOrderFail(boolean segmentOutOfOrderFail) {
    this.segmentOutOfOrderFail = segmentOutOfOrderFail;
  }

  public boolean getUnusedSegmentPresentFail() {
    return unusedSegmentPresentFail;
  }

  public void setUnusedSegmentPresentFail(boolean unusedSegmentPresentFail) {
    this.unusedSegmentPresentFail = unusedSegmentPresentFail;
  }

  public boolean getWrongSegmentsRepeatsFail() {
    return wrongSegmentsRepeatsFail;
  }

  public void setWrongSegmentsRepeatsFail(boolean wrongSegmentsRepeatsFail) {
    this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
  }

  public boolean getReportSegmentErrors() {
    return reportSegmentErrors;
  }

  public void setReportSegmentErrors(boolean reportSegmentErrors) {
    this.reportSegmentErrors = reportSegmentErrors;
  }


  public boolean isRequireUniqueInterchangeNumbers() {
    return requireUniqueInterchangeNumbers;
  }

  public void setRequireUniqueInterchangeNumbers(boolean requireUniqueInterchangeNumbers) {
    this.requireUniqueInterchangeNumbers = requireUniqueInterchangeNumbers;
  }

  public boolean isRequireUniqueGroupNumbers() {
    return requireUniqueGroupNumbers;
  }

  public void setRequireUniqueGroupNumbers(boolean requireUniqueGroupNumbers) {
    this.requireUniqueGroupNumbers = requireUniqueGroupNumbers;
  }

  public boolean isRequireUniqueTransactionNumbers() {
    return requireUniqueTransactionNumbers;
  }

  public void setRequireUniqueTransactionNumbers(boolean requireUniqueTransactionNumbers) {
    this.requireUniqueTransactionNumbers = requireUniqueTransactionNumbers;
  }


  public boolean isSendUniqueGroupNumbers() {
    return sendUniqueGroupNumbers;
  }

  public void setSendUniqueGroupNumbers(boolean sendUniqueGroupNumbers) {
    this.sendUniqueGroupNumbers = sendUniqueGroupNumbers;
  }

  public boolean isSendUniqueTransactionNumbers() {
    return sendUniqueTransactionNumbers;
  }

  public void setSendUniqueTransactionNumbers(boolean sendUniqueTransactionNumbers) {
    this.sendUniqueTransactionNumbers = sendUniqueTransactionNumbers;
  }

  /**
   * The initial functional group number to be sent on the first group sent to each interchange
   * partner/interchnageId combination in the range 0-999999999.
   */
  public int getInitialGroupNumber() {
    return initialGroupNumber;
  }

  public void setInitialGroupNumber(int initialGroupNumber) {
    this.initialGroupNumber = validateNumberProperty(initialGroupNumber, "initialGroupNumber");
  }

  /**
   * The initial transaction set number to be sent on the first set sent to each partner/interchnageId
   * combination in the range 0-999999999.
   */
  public int getInitialSetNumber() {
    return initialSetNumber;
  }

  public void setInitialSetNumber(int initialSetNumber) {
    this.initialSetNumber = validateNumberProperty(initialSetNumber, "initialSetNumber");
  }

  /**
   * The default usage indicator (ISA15) (I = Information, P = Production, T = Test)
   */
  public Character getDefaultUsageIndicator() {
    return defaultUsageIndicator;
  }

  public void setDefaultUsageIndicator(Character defaultUsageIndicator) {
    // indexOf returns -1 for anything but I, P or T, and the check is case-sensitive, so p is
    // rejected.
    if ("IPT".indexOf(defaultUsageIndicator) < 0) {
      throw new IllegalArgumentException("Character '" + defaultUsageIndicator
          + "' is not a valid choice for defaultUsageIndicator");
    }

    this.defaultUsageIndicator = defaultUsageIndicator;
  }

  /**
   * Whether to generate ACK 999s and use the underlying FA functional group.
   */
  public boolean isGenerate999Acks() {
    return generate999Acks;
  }

  /**
   * @param generate999Acks whether to generate 999 ACKs or 997.
   */
  public void setGenerate999Acks(boolean generate999Acks) {
    this.generate999Acks = generate999Acks;
  }

  /**
   * Whether to automatically include the 997 or 999 ACK schema for produced output or parsed input.
   */
  public boolean isIncludeFASchema() {
    return includeFASchema;
  }

  public void setIncludeFASchema(boolean includeFASchema) {
    this.includeFASchema = includeFASchema;
  }

  /**
   * Character Encocing specifies the character encoding to use when parsing or writing the X12 file.
   * Supported encodings are:
   * <li>ASCII
   * <li>ISO8859-1
   * <li>UTF-8
   * <li>IBM1047 (for mainframe EBCDIC)
   */
  public X12CharacterEncoding getCharacterEncoding() {
    return characterEncoding;
  }

  public void setCharacterEncoding(X12CharacterEncoding characterEncoding) {
    this.characterEncoding = characterEncoding;
  }

  /**
   * The data element separator to be used when writing X12 files.
   */
  public Character getDataSeparator() {
    // Each call converts the stored string again through ParserUtils.convertToProperty. The label
    // names the property for error messages.
    return ParserUtils.convertToProperty("dataSeparator property", dataSeparator);
  }

  public void setDataSeparator(String dataSeparator) {
    this.dataSeparator = dataSeparator;
  }

  /**
   * The component separator to be used when writing X12 files.
   */
  public Character getComponentSeparator() {
    return ParserUtils.convertToProperty("componentSeparator property", componentSeparator);
  }

  public void setComponentSeparator(String componentSeparator) {
    this.componentSeparator = componentSeparator;
  }

  /**
   * The repetition separator to be used when writing X12 files ('U' if not used).
   */
  public Character getRepetitionSeparator() {
    Character separator =
        ParserUtils.convertToProperty("repetitionSeparator property", repetitionSeparator);
    // U is returned without validateSeparator, matching write, which also allows U only in the
    // repetition slot.
    return separator.charValue() == 'U' ? separator : validateSeparator(separator, "repetitionSeparator");
  }

  public void setRepetitionSeparator(String repetitionSeparator) {
    this.repetitionSeparator = repetitionSeparator;
  }

  /**
   * The segment terminator to be used when writing X12 files.
   */
  public Character getSegmentTerminator() {
    return ParserUtils.convertToProperty("segmentTerminator property", segmentTerminator);
  }

  public void setSegmentTerminator(String segmentTerminator) {
    this.segmentTerminator = segmentTerminator;
  }

  /**
   * The line ending to use on X12 files that are being written.
   */
  public SegmentWhitespace getLineEnding() {
    return lineEnding;
  }

  public void setLineEnding(SegmentWhitespace lineEnding) {
    this.lineEnding = lineEnding;
  }

  /**
   * The version identifier to be appended to the set version/release identifier for the specific
   * implementation and release for group segment (GS08) - six characters at most.
   */
  public String getVersionIdentifierSuffix() {
    return versionIdentifierSuffix;
  }

  public void setVersionIdentifierSuffix(String versionIdentifierSuffix) {
    // At most six characters, since it is appended to the group version identifier in write.
    this.versionIdentifierSuffix =
        validateStringProperty(versionIdentifierSuffix, 6, X12Constants.CharacterRestriction.EXTENDED,
            "versionIdentifierSuffix");
  }

  public Boolean getUseB2BProvider() {
    return useB2BProvider;
  }

  public void setUseB2BProvider(Boolean useB2BProvider) {
    this.useB2BProvider = useB2BProvider;
  }

  /**
   * 997 and 999 always resolve to the built-in acknowledgment structures whatever the version.
   * Every other set ID goes to getSchema under the X12 form.
   */
  protected EdiSchema.Structure getStructureSchema(String version, String setId) {
    if (setId.equals("997")) {
      return X12Acknowledgment.trans997();
    } else if (setId.equals("999")) {
      return X12Acknowledgment.trans999();
    }

    return getSchema("X12", version, setId);
  }

  /**
   * Converts the provider's entries into an X12Config. Enum entries must equal a constant name,
   * since Enum.valueOf throws otherwise; for example UTF8 is accepted but UTF-8 is not. Character
   * entries keep only the first character of their text.
   */
  private X12Config mapB2BProviderWriteConfigToX12Config(Config ediB2BProviderConfig) throws Exception {
    X12Config x12Config = new X12Config();
    x12Config.setCharacterEncoding(Enum.valueOf(X12CharacterEncoding.class,
        ediB2BProviderConfig.get("characterEncoding").toString()));
    x12Config.setStringCharacterSet(Enum.valueOf(X12CharacterRestriction.class,
        ediB2BProviderConfig.get("stringCharacterSet").toString()));

    // The substitution character is the only entry here checked for absence before use.
    if (ediB2BProviderConfig.get("stringSubstitutionChar") != null) {
      x12Config.setStringSubstitutionChar(new Character(ediB2BProviderConfig
          .get("stringSubstitutionChar").toString().charAt(0)));
    }

    // The suffix and the convention reference are checked with the same limits as the module
    // setters: 6 and 35 characters.
    x12Config.setVersionIdentifierSuffix(validateStringProperty(ediB2BProviderConfig
        .get("versionIdentifierSuffix").toString(), 6, X12Constants.CharacterRestriction.EXTENDED,
        "versionIdentifierSuffix"));

    x12Config.setSendUniqueGroupNumbers(Boolean.valueOf(ediB2BProviderConfig.get("sendUniqueGroupNumbers")
        .toString()));
    x12Config.setSendUniqueTransactionNumbers(Boolean.valueOf(ediB2BProviderConfig
        .get("sendUniqueTransactionNumbers").toString()));


    x12Config.setDataSeparator(new Character(ediB2BProviderConfig.get("dataSeparator")
        .toString().charAt(0)));
    x12Config.setComponentSeparator(new Character(ediB2BProviderConfig.get("componentSeparator")
        .toString().charAt(0)));
    x12Config.setRepetitionSeparator(new Character(ediB2BProviderConfig
        .get("repetitionSeparator").toString().charAt(0)));
    x12Config.setSegmentTerminator(new Character(ediB2BProviderConfig.get("segmentTerminator")
        .toString().charAt(0)));
    x12Config.setLineEnding(Enum.valueOf(SegmentWhitespace.class,
        ediB2BProviderConfig.get("lineEnding").toString()));
    x12Config.setSendUniqueGroupNumbers(Boolean
        .valueOf(ediB2BProviderConfig.get("sendUniqueGroupNumbers").toString()));
    x12Config.setSendUniqueTransactionNumbers(Boolean.valueOf(ediB2BProviderConfig
        .get("sendUniqueTransactionNumbers").toString()));

    x12Config.setImplementationConventionReference(validateStringProperty(ediB2BProviderConfig
        .get("implementationConventionReference").toString(), 35, X12Constants.CharacterRestriction.EXTENDED,
        "implementationConventionReference"));

    // Integer.parseInt throws NumberFormatException on non-numeric text, and that ends the write
    // call.
    x12Config.setInitialInterchangeNumber(Integer.parseInt(ediB2BProviderConfig
        .get("initialInterchangeNumber").toString()));
    x12Config.setInitialGroupNumber(Integer.parseInt(ediB2BProviderConfig
        .get("initialGroupNumber").toString()));
    x12Config.setInitialSetNumber(Integer.parseInt(ediB2BProviderConfig.get("initialSetNumber")
        .toString()));
    x12Config.setAckRequested(Boolean
        .valueOf(ediB2BProviderConfig.get("ackRequested").toString()));
    x12Config.setDefaultUsageIndicator(new Character(ediB2BProviderConfig.get("defaultUsageIndicator")
        .toString().charAt(0)));

    return x12Config;
  }

  /**
   * Copies every module field into a fresh X12Config. The delimiter strings are converted to
   * Characters here, once, at startup.
   */
  private X12Config createLocalX12Config() throws Exception {
    X12Config x12Config = new X12Config();

    x12Config.setCharacterEncoding(characterEncoding);
    x12Config.setStringCharacterSet(stringCharacterSet);
    x12Config.setStringSubstitutionChar(stringSubstitutionChar);
    x12Config.setVersionIdentifierSuffix(versionIdentifierSuffix);
    x12Config.setValueLengthErrorFail(valueLengthErrorFail);
    x12Config.setInvalidCharacterInValueFail(invalidCharacterInValueFail);
    x12Config.setWrongValuesRepeatsFail(wrongValuesRepeatsFail);
    x12Config.setUnknownsSegmentFail(unknownsSegmentFail);
    x12Config.setSegmentOutOfOrderFail(segmentOutOfOrderFail);
    x12Config.setUnusedSegmentPresentFail(unusedSegmentPresentFail);
    x12Config.setWrongSegmentsRepeatsFail(wrongSegmentsRepeatsFail);
    x12Config.setReportSegmentErrors(reportSegmentErrors);
    x12Config.setRequireUniqueInterchangeNumbers(requireUniqueInterchangeNumbers);
    x12Config.setRequireUniqueGrouplNumbers(requireUniqueGroupNumbers);
    x12Config.setRequireUniqueTransactionNumbers(requireUniqueTransactionNumbers);
    x12Config.setGenerate999Acks(generate999Acks);
    x12Config.setIncludeFASchema(includeFASchema);
    x12Config.setDataSeparator(ParserUtils.convertToProperty("dataSeparator property", dataSeparator));
    x12Config.setComponentSeparator(ParserUtils.convertToProperty("componentSeparator property",
        componentSeparator));
    x12Config.setRepetitionSeparator(ParserUtils.convertToProperty("repetitionSeparator property",
        repetitionSeparator));
    x12Config.setSegmentTerminator(ParserUtils.convertToProperty("segmentTerminator property",
        segmentTerminator));
    x12Config.setLineEnding(lineEnding);
    x12Config.setSendUniqueGroupNumbers(sendUniqueGroupNumbers);
    x12Config.setSendUniqueTransactionNumbers(sendUniqueTransactionNumbers);
    x12Config.setImplementationConventionReference(implementationConventionReference);
    x12Config.setInitialInterchangeNumber(initialInterchangeNumber);
    x12Config.setInitialGroupNumber(initialGroupNumber);
    x12Config.setInitialSetNumber(initialSetNumber);
    x12Config.setAckRequested(ackRequested);
    x12Config.setDefaultUsageIndicator(defaultUsageIndicator);

    return x12Config;
  }

  /**
   * Try.get returns the parsed map, or throws the failure the parser captured. read therefore sees
   * parse errors as exceptions.
   */
  private Map<String, Object> parse(X12InterchangeParser parser) {
    Try<Map<String, Object>> parse = parser.parse();
    return parse.get();
  }

}
