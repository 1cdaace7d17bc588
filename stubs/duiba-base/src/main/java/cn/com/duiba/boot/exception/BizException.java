// Stand-in for the maker's base library (cn.com.duiba): a business error, which is an outcome and no call failure (so Hystrix lets it through).
package cn.com.duiba.boot.exception;

import cn.com.duiba.boot.netflix.feign.hystrix.HystrixDisabled;

@HystrixDisabled
public class BizException extends RuntimeException {

    private String code;

    public BizException(String message) {
        super(message);
    }

    public BizException withCode(String code) {
        this.code = code;
        return this;
    }

    public String getCode() {
        return code;
    }
}
