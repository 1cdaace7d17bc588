// Stand-in for the maker's base library (cn.com.duiba): the memcached client wrapper; only the class is referenced here.
package cn.com.duiba.wolf.cache;

public class XMemcacheClient {
}
