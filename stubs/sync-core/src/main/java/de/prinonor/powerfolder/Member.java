// Stand-in for the sync core's network member: nick and node id.
package de.prinonor.powerfolder;

public class Member {

    private final String nick;
    private final String id;

    public Member(String nick, String id) {
        this.nick = nick;
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return nick;
    }
}
