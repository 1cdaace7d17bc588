/*
 * Converts SNMP object identifiers between int arrays and dotted text, treating each
 * sub-identifier as an unsigned 32-bit value. format writes a leading dot before every number.
 * parse reads that numeric form back, and also accepts a single-quoted segment, which it expands
 * into one sub-identifier per character.
 */
package it.oberon.eem.snmpFormat;

import java.util.StringTokenizer;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.util.OIDTextFormat;

public final class OidTextFormat implements OIDTextFormat {
  
    public final String format(int[] subIDs) 
    {
        final StringBuffer sb = new StringBuffer(subIDs.length*10);

        for (int i=0; i<subIDs.length; i++) 
        {
            sb.append('.');
            // Masking to a long prints the unsigned value; for example, {1, -1} becomes
            // ".1.4294967295".
            sb.append(subIDs[i] & 0xFFFFFFFFL);
        }
        
        return sb.toString();
    }

    public final String formatForRoundTrip(int[] subIDs)
    {
        // the numeric form above is what parse reads back
        return format(subIDs);
    }

    public final int[] parse(String oid) 
    {
        // Dots come back as tokens, so the token count is an upper bound on the sub-identifiers,
        // and the array is trimmed below.
        final StringTokenizer st = new StringTokenizer(oid, ".", true);

        int[] subIDs = new int[st.countTokens()];
        
        int i=0;
        
        StringBuffer hexBuffer = null;
        
        while (st.hasMoreTokens()) 
        {
            String s = st.nextToken();
            if ((hexBuffer == null) && (s.startsWith("'"))) 
            {
                hexBuffer = new StringBuffer();
                s = s.substring(1);
            }
            if ((hexBuffer != null) && (s.endsWith("'"))) 
            {
                hexBuffer.append(s.substring(0, s.length()-1));
                // turn the quoted octet string into implied sub-identifiers
                OID index = new OctetString(hexBuffer.toString()).toSubIndex(true);
                int[] old = subIDs;
                // Grown to fit the expanded characters plus the tokens still unread.
                subIDs = new int[old.length + st.countTokens() + index.size()];
                System.arraycopy(old, 0, subIDs, 0, i);
                System.arraycopy(index.getValue(), 0, subIDs, i, index.size());
                i += index.size();
                hexBuffer = null;
            }
            else if (hexBuffer != null) 
            {
                hexBuffer.append(s);
            }
            else if (!".".equals(s)) 
            {
                // Going through long lets values up to 4294967295 parse; they wrap to the negative
                // ints that format prints back as unsigned.
                subIDs[i++] = (int)Long.parseLong(s.trim());
            }
        }
        
        if (i < subIDs.length) 
        {
            int[] old = subIDs;
            subIDs = new int[i];
            System.arraycopy(old, 0, subIDs, 0, i);
        }
        
        return subIDs;
    }
    
}
