/*
 * Serves the UI i18n resources as a JavaScript snippet. The properties of the requested apps, or
 * all resources, are merged and serialized to JSON with Jackson. That JSON is embedded, with the
 * current locale, into a script that defines biz.i18n with getResource, getLocale and translate.
 */
package com.huawei.bsp.biz.rest.gapi.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.annotation.GET;
import com.huawei.bsp.roa.annotation.Path;
import com.huawei.bsp.roa.annotation.Produces;
import com.huawei.bsp.roa.annotation.QueryParam;
import com.huawei.bsp.roa.annotation.Target;
import com.huawei.cloudsop.sys.util.i18n.ResourceUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/i18n")
@Target("commonbiz")
@Produces("application/x-javascript")
public class ResourceService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceService.class);
    
    /**
     * <默认构造函数>
     */
    public ResourceService() {
        
    }
    
    /**
     * 生成包含国际化资源的脚本
     * @param apps 逗号分隔的应用名，为空时返回全部资源
     * @return 脚本内容
     * @throws ServiceException 资源序列化失败
     */
    @GET
    public String getResources(@QueryParam("apps") String apps) throws ServiceException {
        Properties result = new Properties();
        // A blank or missing apps parameter returns every UI resource. Otherwise each
        // comma-separated app is loaded and merged, and a later app overwrites an earlier one's
        // key of the same name.
        if (StringUtils.isBlank(apps)) {
            result = ResourceUtil.getAllUIResouces();
        }
        else {
            for (String app : apps.split(",")) {
                Properties moduleProperties = ResourceUtil.getAppUIProperties(app);
                if (!moduleProperties.isEmpty()) {
                    result.putAll(moduleProperties);
                }
            }
        }
        // The Locale's toString form, for example "en_US", is written into getLocale as a quoted
        // string.
        String language = DefaultEnvUtil.getOssLocale().toString();
        ObjectMapper mapper = new ObjectMapper();
        String i18nJson;
        try {
            i18nJson = mapper.writeValueAsString(result);
        }
        catch (IOException e) {
            LOGGER.error("serilize resource fail", e.getClass().getName());
            // A serialization failure is reported to the caller as a ServiceException with
            // "bad_param" and status 400.
            throw new ServiceException("bad_param", 400);
        }
        StringBuilder script = new StringBuilder();
        script.append("var biz=biz||{};");
        script.append("(function(){");
        // a keeps the resources of any biz.i18n defined before this script ran, so a second load
        // merges with the first rather than replacing it.
        script.append("var a={};biz.i18n&&(a=biz.i18n.getResource());");
        script.append("biz.i18n=function(){");
        // e is the new map; the loop copies every own key of a into e, so previously loaded values
        // win when keys collide.
        script.append("var e=").append(i18nJson).append(",d;for(d in a)a.hasOwnProperty(d)&&(e[d]=a[d]);");
        script.append("return{");
        script.append("getResource:function(){return e},");
        script.append("getLocale:function(){return '").append(language).append("';},");
        // translate looks up key a and replaces "{0}", "{1}" and so on with the following
        // arguments, working from the last argument down. Only the first occurrence of each
        // placeholder is replaced, and the key itself is returned when no text is found. For
        // example, translate("k","x") with e.k = "Hi {0}" gives "Hi x".
        script.append(
            "translate:function(a){var c=\"\",b,temp,m=/\\$/g;if(a){c=e[a];for(b=arguments.length-1;b;b-=1){");
        script.append("temp=arguments[b]||\"\";if(temp.indexOf&&temp.indexOf(\"$\")!=-1){");
        // Each "$" in an argument becomes "$$" because JavaScript's replace treats "$" in a
        // replacement string specially. The later placeholder replace turns it back into a single
        // "$".
        script.append("temp=temp.replace(m,\"$$$$\");");
        script.append("}c=c&&c.replace(\"{\"+(b-1)+\"}\",temp);}}return c||a;}}}()})()");
        return script.toString();
    }
    
}
