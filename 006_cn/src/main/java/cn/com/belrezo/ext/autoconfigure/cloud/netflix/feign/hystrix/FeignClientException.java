package cn.com.belrezo.ext.autoconfigure.cloud.netflix.feign.hystrix;

import feign.FeignException;

/**
 * An error answer of a Feign call that is no business exception: HTTP status and the body.
 */
public class FeignClientException extends FeignException {

    public FeignClientException(int status, String message) {
        super(status, message);
    }
}
