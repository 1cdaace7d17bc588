/*
 * Captures the environment's property sources and a prefix at construction. Each bind call then
 * runs a relaxed binder over all those sources, so properties under the prefix are written onto
 * the given target, either a JSON object or any config object.
 */
package cn.com.belrezo.ext.autoconfigure.core.utils;

import com.alibaba.fastjson.JSONObject;

import org.springframework.boot.bind.PropertySourcesPropertyValues;
import org.springframework.boot.bind.RelaxedDataBinder;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.PropertySources;
import org.springframework.validation.DataBinder;

/**
 * Tools for binding prefixed properties just like @{@link org.springframework.boot.context.properties.ConfigurationProperties}
 */
public class PropertyResolver {

    private final String prefix;
    private final PropertySources propertySources;

    public PropertyResolver(AbstractEnvironment environment, String prefix) {
        // The environment's own property source collection is kept, so sources added to it later
        // are seen by later binds.
        this.propertySources = environment.getPropertySources();
        this.prefix = prefix;
    }


    public void bindToJson(JSONObject json) {
        // A new binder per call, so binding several targets shares no binder state.
        DataBinder binder = new RelaxedDataBinder(json, prefix);
        binder.bind(new PropertySourcesPropertyValues(propertySources));
    }

    public void bindToConfig(Object config) {
        DataBinder binder = new RelaxedDataBinder(config, prefix);
        binder.bind(new PropertySourcesPropertyValues(propertySources));
    }



}
