// Stand-in for the maker's base library (cn.com.duiba): whether CAT monitoring is on; off unless the system property cat.enable is true.
package cn.com.duiba.catmonitor;

public final class CatInstance {

    private CatInstance() {
    }

    public static boolean isEnable() {
        return Boolean.parseBoolean(System.getProperty("cat.enable", "false"));
    }
}
