/*
 * Formats SNMP variable bindings as "oid = syntax: value" lines, showing non-printable octet
 * strings as hex, and builds variables from text given a syntax code. Every instance shares one
 * static OID formatter, taken from SNMP4JSettings in the constructor. Both format and
 * parseVariableBinding use that formatter, so an instance must be constructed before either runs.
 */
package it.oberon.eem.snmpFormat;

import java.text.ParseException;

import org.snmp4j.SNMP4JSettings;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.OIDTextFormat;
import org.snmp4j.util.VariableTextFormat;

public final class VariableTextFormat2 implements VariableTextFormat 
{
  private static OIDTextFormat oidTextFormat;

 
  public VariableTextFormat2 ()
  {
    // Each construction overwrites the shared formatter with the current global setting.
    oidTextFormat = SNMP4JSettings.getOIDTextFormat();
  }

  public final String format(OID oid, Variable value, boolean withOID)
  {
    String strSyntax = value.getSyntaxString();
    String strValue = "";
    switch (value.getSyntax()) 
    {
      case SMIConstants.SYNTAX_OCTET_STRING:
      {
          boolean isPrint = ((OctetString)value).isPrintable();
          if(isPrint == false)
          {
              strSyntax = "OCTET STRING HEX";
              // For example, bytes 0x0a and 0xff become "0A-FF".
              strValue = ((OctetString)value).toHexString('-').toUpperCase();
          }
          else
            strValue = value.toString();

          break;
      }
        default:
            strValue = value.toString();
    }

    if (withOID) 
    {
      return oidTextFormat.format(oid.getValue())+" = "+strSyntax+": "+strValue + "\r\n";
    }
    else
      return strValue;
  }

  public final Variable parse(int syntax, String valueString) 
  {
    Variable v = AbstractVariable.createFromSyntax(syntax);
    // Syntaxes that cannot take a string value are returned with their default content.
    if (v instanceof AssignableFromString) 
    {
      ((AssignableFromString)v).setValue(valueString);
    }
    return v;
  }

  public final Variable parse(OID forOID, String valueString) 
  {
    throw new UnsupportedOperationException();
  }

  public final VariableBinding parseVariableBinding(String formatedVariableBinding) throws ParseException 
  {
    int index = formatedVariableBinding.indexOf(" = ");
    // An index of 0 or -1 means the separator is missing or nothing precedes it.
    if (index <= 0) 
    {
      throw new ParseException("Could not locate assignment ' = ' string in '"+formatedVariableBinding, 0);
    }
    OID oid = new OID(oidTextFormat.parse(formatedVariableBinding.substring(0, index)));
    Variable value = parse(oid, formatedVariableBinding.substring(index+3));
    return new VariableBinding(oid, value);
  }
}
