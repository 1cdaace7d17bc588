/*
 * Validates the ISA and GS envelopes of an inbound X12 interchange using settings looked up from a
 * B2B provider rather than from the module alone. handleIsa fixes the partner and self
 * identifiers, queries the provider for the inbound X12 configuration, and keeps it in a field.
 * handleGs and the ISA path build parser settings from that stored configuration, so handleIsa
 * must succeed before handleGs runs. getStructureSchema asks the provider again, adding the
 * transaction set id. It uses the YAML schema the provider returns, or falls back to the module's
 * schema.
 */
package org.mule.modules.edi.x12;

import _org.mule.modules.edi.base._1._2._2.lib.BaseEdiModule;

import com.garletia.api.b2b.B2BProvider;
import com.garletia.api.b2b.B2BProviderException;
import com.garletia.api.b2b.Direction;
import com.garletia.api.b2b.config.Config;
import com.garletia.api.b2b.config.ConfigType;
import com.garletia.api.b2b.config.QueryObject;
import com.garletia.api.b2b.factory.Factory;
import com.garletia.api.b2b.transmission.TransmissionType;
import com.garletia.flatfile._1._2._3.lib.lexical.X12Constants;
import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema;
import com.garletia.flatfile._1._2._3.lib.schema.X12Acknowledgment;
import com.garletia.flatfile._1._2._3.lib.schema.X12HandlerInterchangeError;
import com.garletia.flatfile._1._2._3.lib.schema.X12ParserConfig;
import com.garletia.flatfile._1._2._3.lib.schema.X12SchemaDefs;
import com.garletia.flatfile._1._2._3.lib.schema.YamlReader;

import java.io.Serializable;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Map;

class B2BProviderEnvelopeHandler extends DirectEnvelopeHandler {
	private B2BProvider b2bProvider;	
	private Factory<QueryObject> queryObjectFactory;
	/**
	 * Taken from the ISA control version in handleIsa and reused as the "version" key when
	 * getStructureSchema queries per transaction set.
	 */
	private String interchangeControlVersionNo;
	private String groupIdSelf, interchangeIdSelf, interchangeIdQualifierSelf;
	private String groupIdPartner, interchangeIdPartner, interchangeIdQualifierPartner;
	/**
	 * Provider configuration for the current interchange, set by handleIsa and read by handleGs,
	 * so handleGs depends on a prior successful handleIsa.
	 */
	private Config interchangeEnvelopeB2BProviderConfig;
	
	public B2BProviderEnvelopeHandler(B2BProvider b2bProvider, X12EdiModule x12EdiModule) throws Exception {
		super(x12EdiModule);
		this.b2bProvider = b2bProvider;
		// A single factory serves every query object built by this handler, both for configuration
		// lookups and for transmission lookups.
		queryObjectFactory = this.b2bProvider.getFactoryResolver().getFactory(QueryObject.class);
	}
	
	@Override
	public Object handleIsa(Map<String, Object> map) {	
		// A module setting wins when present; otherwise the value comes from the ISA itself, so
		// checkIds compares the envelope with its own fields for that element.
		groupIdSelf = x12EdiModule.getGroupIdSelf();
		interchangeIdSelf = x12EdiModule.getInterchangeIdSelf() != null ? x12EdiModule.getInterchangeIdSelf() : requiredString(X12SchemaDefs.interReceiverInfoKey(),map);
		interchangeIdQualifierSelf = x12EdiModule.getInterchangeIdQualifierSelf() != null ? x12EdiModule.getInterchangeIdQualifierSelf() : requiredString(X12SchemaDefs.interReceiverQualKey(), map);
		groupIdPartner = x12EdiModule.getGroupIdPartner();
		interchangeIdPartner = x12EdiModule.getInterchangeIdPartner() != null ? x12EdiModule.getInterchangeIdPartner() : requiredString(X12SchemaDefs.interSenderInfoKey(), map);
		interchangeIdQualifierPartner = x12EdiModule.getInterchangeIdQualifierPartner() != null ? x12EdiModule.getInterchangeIdQualifierPartner() : requiredString(X12SchemaDefs.interSenderQualKey(), map);
		// Scopes group and transaction set control numbers to this partner pair, as the direct handler does.
		contextToken = interchangeIdQualifierPartner + interchangeIdPartner + interchangeIdQualifierSelf + interchangeIdSelf;
		
		X12HandlerInterchangeError error = checkIds(interchangeIdQualifierPartner, interchangeIdPartner, interchangeIdQualifierSelf, interchangeIdSelf, map);
		if (error != null) {
			return error;
		}
		
		// The configuration is keyed by the receiving party (self), the sending party (partner)
		// and the ISA version.
		QueryObject configQueryObject = queryObjectFactory.create();
		configQueryObject.put("toPartyIdentifier", interchangeIdSelf);
		configQueryObject.put("fromPartyIdentifier", interchangeIdPartner);
		interchangeControlVersionNo = requiredString(X12SchemaDefs.interControlVersionKey(), map);
		configQueryObject.put("version", interchangeControlVersionNo);
		try {
			// Provider failures are rethrown unchecked and abort parsing; they do not become an
			// acknowledgment error.
			interchangeEnvelopeB2BProviderConfig = b2bProvider.getConfig(ConfigType.X12, Direction.INBOUND, configQueryObject);
		} catch (B2BProviderException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		if (interchangeEnvelopeB2BProviderConfig != null) {

			// Boolean.valueOf yields true only for the text "true" in any letter case, so any
			// other stored value turns the check off.
			if (Boolean.valueOf(interchangeEnvelopeB2BProviderConfig.get("requireUniqueInterchangeNumbers").toString())) {
				// The control number is parsed as an int, so "000000017" and "17" produce the same
				// isa13 key "17".
				int controlNum = requiredInt(X12SchemaDefs.interControlNumberHeaderKey(), map);
				QueryObject transmissionQueryObject = queryObjectFactory.create();
				transmissionQueryObject.put("gs02", groupIdPartner);
				transmissionQueryObject.put("isa06", interchangeIdPartner);
				transmissionQueryObject.put("isa05", interchangeIdQualifierPartner);
				transmissionQueryObject.put("gs03", groupIdSelf);
				transmissionQueryObject.put("isa08", interchangeIdSelf);
				transmissionQueryObject.put("isa07", interchangeIdQualifierSelf);
				transmissionQueryObject.put("isa13", String.valueOf(controlNum));
				
				try {
					// A non-null result means the provider already holds an inbound transmission
					// with these parties and control number, so the interchange is rejected as a
					// duplicate.
					if (b2bProvider.readTransmission(Direction.INBOUND, TransmissionType.X12, transmissionQueryObject) != null) {
						return new X12HandlerInterchangeError(					
							X12Acknowledgment.InterchangeDuplicateNumber(),
							"Duplicate interchange control number " + controlNum
						);
					}
				} catch (B2BProviderException e) {
					// A provider failure here is only logged, and the interchange then goes on as
					// if it were not a duplicate.
					logger.error(e.getMessage(), e);
				}
			}
			// Stored in the inherited field, because doHandleGs uses it to decide whether to start
			// a per-group set cache.
			requireUniqueTransactionNumbers = Boolean.valueOf(interchangeEnvelopeB2BProviderConfig.get("requireUniqueTransactionNumbers").toString());
			// When group numbers need not be globally unique, doHandleGs checks duplicates only
			// within this interchange against a fresh set.
			if (!Boolean.valueOf(interchangeEnvelopeB2BProviderConfig.get("requireUniqueGroupNumbers").toString())) {
				groupCache = new HashSet<String>();
			}
			
			// The ISA result is parser settings rather than null, so the envelope rules come from
			// the provider.
			return createX12ParserConfig(interchangeEnvelopeB2BProviderConfig);
		} else {
			// A missing configuration stops parsing instead of falling back to module settings;
			// the message includes the lookup key.
			throw new RuntimeException("Queried registered B2B Provider for X12 read config but none was found. Check your configuration. Lookup key used was: " + configQueryObject.toString());
		}
	}
	
	@Override
	public Object handleGs(Map<String, Object> map) {
		// Re-read before doHandleGs, since that method resets setCache only when transaction
		// numbers need not be globally unique.
		requireUniqueTransactionNumbers = Boolean.valueOf(interchangeEnvelopeB2BProviderConfig.get("requireUniqueTransactionNumbers").toString());
		Object x12Ack = doHandleGs(Boolean.valueOf(interchangeEnvelopeB2BProviderConfig.get("requireUniqueGroupNumbers").toString()), map);
		if (x12Ack != null) {
			return x12Ack;
		}
		// Unlike the direct handler, which returns null, a valid group gets the same
		// provider-based parser settings as the interchange.
		return createX12ParserConfig(interchangeEnvelopeB2BProviderConfig);
	}
	
	@Override
	protected EdiSchema.Structure getStructureSchema(String versionCode,	String setId) {
		QueryObject configQueryObject = queryObjectFactory.create();
		configQueryObject.put("toPartyIdentifier", interchangeIdSelf);
		configQueryObject.put("fromPartyIdentifier", interchangeIdPartner);
		configQueryObject.put("version", interchangeControlVersionNo);
		// Adding messageType lets the provider supply a schema per transaction set; the other keys
		// repeat those of the interchange lookup.
		configQueryObject.put("messageType", setId);
		Config transactionSetB2BProviderConfig;
		try {
			transactionSetB2BProviderConfig = b2bProvider.getConfig(ConfigType.X12, Direction.INBOUND, configQueryObject);
		} catch (B2BProviderException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// Without a configuration or a "schema" entry, lookup falls back to the module's own
		// schema for the group version.
		if (transactionSetB2BProviderConfig != null && transactionSetB2BProviderConfig.get("schema") != null) {
			YamlReader yamlrdr = new YamlReader();
			// The provider stores the schema as YAML text, which is parsed on each ST, with
			// BaseEdiModule.CURRENT_DIR_LIST passed to the reader. Any exception from this lookup
			// becomes a NotSupportedTransaction error in handleSt.
			EdiSchema schema = yamlrdr.loadYaml(new StringReader(transactionSetB2BProviderConfig.get("schema").toString()), BaseEdiModule.CURRENT_DIR_LIST);
			return schema.structures().apply(setId);
		} else {
			return super.getStructureSchema(versionCode, setId);
		}	
	}
	
	private X12ParserConfig createX12ParserConfig(
			Config b2bProviderConfig) {
		// Every rule flag comes from the provider configuration except reportSegmentErrors, which
		// stays a module setting. stringCharacterSet must name a CharacterRestriction constant
		// exactly, or Enum.valueOf throws IllegalArgumentException.
		return new X12ParserConfig(
			Boolean.valueOf(b2bProviderConfig.get("valueLengthErrorFail").toString()),
			Boolean.valueOf(b2bProviderConfig.get("invalidCharacterInValueFail").toString()),
			Boolean.valueOf(b2bProviderConfig.get("wrongValuesRepeatsFail").toString()),
			Boolean.valueOf(b2bProviderConfig.get("unknownsSegmentFail").toString()),
			Boolean.valueOf(b2bProviderConfig.get("segmentOutOfOrderFail").toString()),
			Boolean.valueOf(b2bProviderConfig.get("unusedSegmentPresentFail").toString()),
			Boolean.valueOf(b2bProviderConfig.get("wrongSegmentsRepeatsFail").toString()),
			x12EdiModule.getReportSegmentErrors(),
			Boolean.valueOf(b2bProviderConfig.get("generate999Acks").toString()),
			-1,
			X12Constants.CharacterRestriction.valueOf(b2bProviderConfig.get("stringCharacterSet").toString())
		);
	}
}
