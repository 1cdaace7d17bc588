// The obfuscator's helper class that HostnameVerifierLinkage names in a reflective lookup on a branch that never runs.
package jve;

public class jvf {
}
