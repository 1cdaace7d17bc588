package org.apache.http.conn.routing;

/**
 * Step codes are plain ints: COMPLETE is 0 and UNREACHABLE is the only negative one, so callers
 * can keep stepping while the result is positive and tell success from failure by the sign.
 */
public  interface HttpRouteDirector {


    /** Indicates that no step is needed or possible to complete a route. */
    public static final int COMPLETE       =  0;


    /** Indicates to connect directly to the target host. */
    public static final int CONNECT_TARGET =  1;


    /** Indicates to connect directly to the first proxy. */
    public static final int CONNECT_PROXY  =  2;


    /** Indicates to create the tunnel to the target. */
    public static final int TUNNEL_TARGET  =  3;


    /** Indicates to create a tunnel to the next proxy. */
    public static final int TUNNEL_PROXY   =  4;


    /** Indicates to layer a protocol over an existing connection. */
    public static final int LAYER_PROTOCOL =   5;


    /** Indicates that the route is not acceptable. */
    public static final int UNREACHABLE   =  -1;


    /**
     * Provides the next step.
     *
     * @param plan      the planned route
     * @param fact      the currently established route, or
     *                  {@code null} if nothing is established
     *
     * @return  one of the constants defined in this class, indicating
     *          either the next step to perform, or success, or failure.
     *          0 is for success, a negative value for failure.
     */
    public int nextStep(RouteInfo plan, RouteInfo fact);


} // interface HttpRouteDirector
