// Stand-in for the maker's base library (cn.com.duiba): the redis client wrapper; only the class is referenced here.
package cn.com.duiba.wolf.redis;

public class RedisClient {
}
