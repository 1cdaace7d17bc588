/*
 * Checks the ISA, GS and ST envelope headers of an inbound X12 interchange against settings held
 * in X12EdiModule. The parser calls them in order: handleIsa, then handleGs for each group, then
 * handleSt for each transaction set. A handler returns an interchange, group or transaction error
 * to reject that level, and otherwise returns parser settings, null or a schema structure. Control
 * numbers are checked for duplicates either globally through the module's identifier cache or per
 * interchange or group in local sets. Keys share the prefix contextToken and use different
 * separators for groups and sets.
 */
package org.mule.modules.edi.x12;

import _org.mule.modules.edi.base._1._2._2.lib.BaseEnvelopeHandler;

import com.garletia.flatfile._1._2._3.lib.schema.EdiSchema;
import com.garletia.flatfile._1._2._3.lib.schema.X12Acknowledgment;
import com.garletia.flatfile._1._2._3.lib.schema.X12EnvelopeHandler;
import com.garletia.flatfile._1._2._3.lib.schema.X12HandlerGroupError;
import com.garletia.flatfile._1._2._3.lib.schema.X12HandlerInterchangeError;
import com.garletia.flatfile._1._2._3.lib.schema.X12HandlerTransactionError;
import com.garletia.flatfile._1._2._3.lib.schema.X12ParserConfig;
import com.garletia.flatfile._1._2._3.lib.schema.X12SchemaDefs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DirectEnvelopeHandler extends BaseEnvelopeHandler implements X12EnvelopeHandler {
	
	protected static final Logger logger = LoggerFactory.getLogger(DirectEnvelopeHandler.class);
	
	protected X12EdiModule x12EdiModule;
	/**
	 * Duplicate keys for groups within one interchange; created in handleIsa only when group
	 * numbers need not be globally unique.
	 */
	protected Set<String> groupCache;
	/**
	 * Duplicate keys for transaction sets within one group; recreated in doHandleGs for each group
	 * when transaction numbers need not be globally unique.
	 */
	protected Set<String> setCache;
	/**
	 * State carried from ISA and GS to later headers: contextToken is the ISA party prefix of
	 * every cache key, and versionCode and functionalCode select and check the ST schema.
	 */
	protected String contextToken, senderCode, receiverCode, versionCode, functionalCode;
	/**
	 * Starts from the module setting; a subclass may replace it per interchange before doHandleGs
	 * reads it.
	 */
	protected boolean requireUniqueTransactionNumbers;

	public DirectEnvelopeHandler(X12EdiModule x12EdiModule) throws Exception  {
		this.x12EdiModule = x12EdiModule;
		requireUniqueTransactionNumbers = x12EdiModule.isRequireUniqueTransactionNumbers();
	}
	
	/**
	 * Checks the sender qualifier, sender id, receiver qualifier and receiver id in that order
	 * against the header map, and returns the acknowledgment error for the first mismatch, or null
	 * when all four agree.
	 */
	protected X12HandlerInterchangeError checkIds(String sendQual, String sendId, String rcvrQual, String rcvrId, Map<String, Object> map) {
		if (!verifySetting(sendQual, X12SchemaDefs.interSenderQualKey(), map)) {
			return new X12HandlerInterchangeError(
				X12Acknowledgment.InterchangeSenderIdQual(),
				"Interchange sender qualifier does not match configuration"
			);
		}
		if (!verifySetting(sendId, X12SchemaDefs.interSenderInfoKey(), map)) {
			return new X12HandlerInterchangeError(
				X12Acknowledgment.InterchangeSenderId(),
				"Interchange sender id does not match configuration"
			);
		}
		if (!verifySetting(rcvrQual, X12SchemaDefs.interReceiverQualKey(), map)) {
			return new X12HandlerInterchangeError(
				X12Acknowledgment.InterchangeReceiverIdQual(),
				"Interchange receiver qualifier does not match configuration"
			);
		}
		if (!verifySetting(rcvrId, X12SchemaDefs.interReceiverInfoKey(), map)) {
			return new X12HandlerInterchangeError(
				X12Acknowledgment.InterchangeReceiverId(),
				"Interchange receiver id does not match configuration"
			);
		}
		return null;
	}
	
	@Override
	public Object handleIsa(Map<String, Object> map) {
		
		// Concatenated without separators, for example qualifier "ZZ", sender "ACME", qualifier
		// "01", receiver "SELF" give "ZZACME01SELF".
		contextToken =  
			requiredString(X12SchemaDefs.interSenderQualKey(), map)
			+ requiredString(X12SchemaDefs.interSenderInfoKey(), map)
			+ requiredString(X12SchemaDefs.interReceiverQualKey(), map)
			+ requiredString(X12SchemaDefs.interReceiverInfoKey(), map);

		// The partner is the ISA sender and self is the receiver, so module ids are checked in
		// that role.
		X12HandlerInterchangeError error = checkIds(
			x12EdiModule.getInterchangeIdQualifierPartner(),
			x12EdiModule.getInterchangeIdPartner(),
			x12EdiModule.getInterchangeIdQualifierSelf(),
			x12EdiModule.getInterchangeIdSelf(),
			map
		);
		if (error != null) {
			return error;
		}
		
		// requiredInt drops leading zeros, so "000000042" is keyed as 42.
		int controlNum = requiredInt(X12SchemaDefs.interControlNumberHeaderKey(), map);
		if (x12EdiModule.isRequireUniqueInterchangeNumbers()) {
			// A false return from cacheIdentifier means the key was already cached, so the same
			// partners and control number seen before are rejected.
			if (!x12EdiModule.cacheIdentifier(contextToken + controlNum)) {
				return new X12HandlerInterchangeError(					
					X12Acknowledgment.InterchangeDuplicateNumber(),
					"Duplicate interchange control number " + controlNum
				);
			}
		}
		// A fresh set per interchange limits group duplicate checks to this ISA; when global
		// uniqueness is required groupCache is left as is and not used.
		if (!x12EdiModule.isRequireUniqueGroupNumbers()) {
			groupCache = new HashSet<String>();
		}
		
		return new X12ParserConfig(
				x12EdiModule.getValueLengthErrorFail(),
				x12EdiModule.getInvalidCharacterInValueFail(),
				x12EdiModule.getWrongValuesRepeatsFail(),
				x12EdiModule.getUnknownsSegmentFail(),
				x12EdiModule.getSegmentOutOfOrderFail(),
				x12EdiModule.getUnusedSegmentPresentFail(),
				x12EdiModule.getWrongSegmentsRepeatsFail(),
				x12EdiModule.getReportSegmentErrors(),
				x12EdiModule.isGenerate999Acks(),
				-1,
				x12EdiModule.getStringCharacterSet().characterRestriction
		);
	}
	
	@Override
	public Object handleGs(Map<String, Object> map) {
		// Uses the module's group uniqueness flag; the subclass passes its provider's flag
		// instead.
		return doHandleGs(x12EdiModule.isRequireUniqueGroupNumbers(), map);
	}
	
	protected Object doHandleGs(boolean requireUniqueGroupNumbers, Map<String, Object> map) {
		if (!verifySetting(x12EdiModule.getGroupIdPartner(), X12SchemaDefs.groupApplicationSenderKey(), map) || !verifySetting(x12EdiModule.getGroupIdSelf(), X12SchemaDefs.groupApplicationReceiverKey(), map) ) {
			return new X12HandlerGroupError(					
				X12Acknowledgment.NotSupportedGroup(),
				"Group application sender/receiver information does not match configuration"
			);
		}
		// Group control numbers are parsed as int, like interchange numbers.
		int controlNum = requiredInt(X12SchemaDefs.groupControlNumberHeaderKey(), map);
		senderCode = requiredString(X12SchemaDefs.groupApplicationSenderKey(), map);
		receiverCode = requiredString(X12SchemaDefs.groupApplicationReceiverKey(), map);
		// With contextToken "ZZACME01SELF", GS codes "APPS" and "APPR" and number 7 the key is
		// "ZZACME01SELFAPPSAPPR:7". The ":" keeps group keys apart from transaction keys, which
		// use "$".
		String ident = contextToken + senderCode + receiverCode + ":" + controlNum;
		
		if (requireUniqueGroupNumbers) {
			if (!x12EdiModule.cacheIdentifier(ident)) {
				return new X12HandlerGroupError(					
					X12Acknowledgment.GroupControlNumberError(),
					"Duplicate group control number " + controlNum
				);
			}
		} else {
			// Relies on handleIsa having created groupCache for this interchange.
			if (!groupCache.add(ident)) {
				return new X12HandlerGroupError(					
					X12Acknowledgment.GroupControlNumberError(),
					"Duplicate group control number " + controlNum
				);
			}
		}
		
		String agency = requiredString(X12SchemaDefs.groupResponsibleAgencyKey(), map);
		// Only agency code "X" (X12) is accepted.
		if (!"X".equals(agency)) {
			return new X12HandlerGroupError(					
				X12Acknowledgment.NotSupportedGroupVersion(),
				"Group responsible agency code must be 'X' (found " + agency + ")"
			);			
		}
		
		String code = requiredString(X12SchemaDefs.groupVersionReleaseIndustryKey(), map);
		// The version code needs at least six characters, because only the first six are kept.
		if (code.length() < 6) {
			return new X12HandlerGroupError(					
				X12Acknowledgment.NotSupportedGroupVersion(),
				"Group version / release / industry identifier code less than 6 characters: '" + code + "'"
			);			
		}
		// For example "004010X098A1" gives "004010", which is later passed to the schema lookup.
		versionCode = code.substring(0, 6);
		functionalCode = requiredString(X12SchemaDefs.groupFunctionalIdentifierKey(), map);
		
		// Resetting here scopes transaction duplicate checks to the current group.
		if (!requireUniqueTransactionNumbers) {
			setCache = new HashSet<String>();
		}

		return null;		
	}
	
	/**
	 * Subclasses override this to take schemas from elsewhere; handleSt turns any exception into a
	 * NotSupportedTransaction error.
	 */
	protected EdiSchema.Structure getStructureSchema(String versionCode, String setId) {
		return x12EdiModule.getStructureSchema(versionCode, setId);
	}	
	
	@Override
	public Object handleSt(Map<String, Object> map) {
		
		// Read as a string, so unlike group numbers "0001" and "1" are different keys.
		String controlNum = requiredString(X12SchemaDefs.setControlNumberHeaderKey(), map);
		
		// Uses senderCode and receiverCode from the last GS, so handleSt assumes doHandleGs ran
		// for the enclosing group.
		String ident = contextToken + senderCode + receiverCode + "$" + controlNum;
		if (requireUniqueTransactionNumbers) {
			if (!x12EdiModule.cacheIdentifier(ident)) {
				return new X12HandlerTransactionError(					
					X12Acknowledgment.BadTransactionSetControl(),
					"Duplicate transaction set control number " + controlNum
				);
			}
		} else {
			// setCache exists only if doHandleGs created it for this group.
			if (!setCache.add(ident)) {
				return new X12HandlerTransactionError(					
					X12Acknowledgment.BadTransactionSetControl(),
					"Duplicate transaction set control number " + controlNum
				);
			}
		}
		
		String setId = requiredString(X12SchemaDefs.setIdentifierCodeKey(), map);
		
		EdiSchema.Structure structure;
		try {
			// versionCode comes from the enclosing GS, so every set in a group is resolved against
			// the same version.
			structure = getStructureSchema(versionCode, setId);
		} catch (Exception e) {
			return new X12HandlerTransactionError(
					X12Acknowledgment.NotSupportedTransaction(),
					"Transaction not defined in schema"
				);				
		}
		
		// The set's schema group must equal the GS functional identifier; for example a set whose
		// schema group is "IN" fails inside a GS with "PO".
		if (!functionalCode.equals(structure.group().get())) {
			return new X12HandlerTransactionError(
				X12Acknowledgment.SetNotInGroup(),
				"Functional code " + functionalCode + " doesn't match schema"
			);								
		}
		// A returned structure signals success and gives the parser the schema for this
		// transaction set.
		return structure;		
	}
}
