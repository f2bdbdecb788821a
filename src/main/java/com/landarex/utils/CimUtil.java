/*
 * Wraps a WBEM client library for CIM-XML access: connect builds and stores a client, and the
 * other static helpers read properties, build object paths and properties, fetch or enumerate
 * instances and invoke methods. Each helper except getCimClient catches its own exceptions, logs
 * them and returns null or an empty string instead of throwing, so callers must check results. The
 * client from the latest connect stays in a static field that getCimClient hands out;
 * OperationHelper calls connect and then getCimClient for each host in turn.
 */
package com.landarex.utils;

import com.landarex.datamodel.Host;

import java.net.URL;
import java.util.Locale;

import org.metricshub.wbem.javax.cim.CIMArgument;
import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;
import javax.security.auth.Subject;
import org.metricshub.wbem.javax.wbem.CloseableIterator;
import org.metricshub.wbem.javax.wbem.client.PasswordCredential;
import org.metricshub.wbem.javax.wbem.client.UserPrincipal;
import org.metricshub.wbem.javax.wbem.client.WBEMClient;
import org.metricshub.wbem.javax.wbem.client.WBEMClientFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CimUtil {
    private static final Log _logger = LogFactory.getLog(CimUtil.class);

    /**
     * Only the client from the latest connect is kept, so getCimClient returns the client of the
     * host connected last, or null when that connect failed.
     */
    private static WBEMClient cimClient = null;

    /**
     * The object path holds only the URL's protocol, host and port, with no namespace or class, so
     * it names the CIM server itself; URL.getPort gives -1 when the URL has no port, which would
     * be sent as "-1". User and password go into a JAAS Subject as a principal and a private
     * credential. On failure the stored client is reset to null and null is returned.
     */
    public static WBEMClient connect(URL wbemUrl, String user, String password) {
        try {
            cimClient = WBEMClientFactory.getClient("CIM-XML");
            CIMObjectPath path = new CIMObjectPath(wbemUrl.getProtocol(), wbemUrl.getHost(), String.valueOf(wbemUrl.getPort()), null, null, null);
            Subject subject = new Subject();
            subject.getPrincipals().add(new UserPrincipal(user));
            subject.getPrivateCredentials().add(new PasswordCredential(password));
            cimClient.initialize(path, subject, new Locale[] { Locale.US });
            return cimClient;
        } catch (Exception e) {
            _logger.error("Exception in CimUtil.connect : " + e.getMessage());
            cimClient = null;
        }
        return null;
    }

    public static WBEMClient getCimClient() {
        return cimClient;
    }

    /**
     * Returns the property's value as text, or "" when the instance's text lacks the name, when
     * the value prints as "null" in any letter case, or when reading it throws, as with a missing
     * property or a null value. The presence test is a substring match on the whole instance text,
     * so a name found elsewhere in that text passes it and then takes the exception path.
     */
    public static String getProperty(CIMInstance instance, String attribName) {
        String prop = "";
        try {
            if (instance.toString().contains(attribName)) {
                prop = instance.getProperty(attribName).getValue().toString();
                if (prop.equalsIgnoreCase("null")) {
                    prop = "";
                }
            }
        } catch (Exception e) {
            _logger.error("CimUtil.getProperty() : " + e.getMessage());
        }
        return prop;
    }
    
    /**
     * Uses the same text test as getProperty but returns the CIMProperty itself, or null when it
     * is absent or reading fails.
     */
    public static CIMProperty<?> getCimProperty(CIMInstance instance, String attribName) {
        try {
            if(instance.toString().contains(attribName)){
                return instance.getProperty(attribName);
            }
        } catch (Exception e) {
            _logger.error("CimUtil.getProperty() : " + e.getMessage());
        }
        return null;
    }

    /**
     * Fetches the instance with all its properties, inherited ones included, and no class origin;
     * null on any error.
     */
    public static CIMInstance getInstance(WBEMClient client, CIMObjectPath objPath){
        try {
            return client.getInstance(objPath, false, false, null);
        } catch (Exception e) {
            _logger.error("CimUtil.getInstance() : " + e.getMessage());
        }
        return null;
    }
    
    public static CIMObjectPath createObjectPath(WBEMClient client, Host host, String className, CIMProperty<?>[] keyprops){
        try {
            return new CIMObjectPath(host.getCimXmlProtocol(), host.getIp(), host.getPort(), host.getNameSpace(), className, keyprops);
        } catch (Exception e) {
            _logger.error("CimUtil.createObjectPath() : " + e.getMessage());
        }
        return null;
    }
    
    public static CIMProperty<?> createCIMProperty(String name, CIMDataType dataType, Object value, boolean isKey, boolean isPropogated, String originClass) {
        try {
            return new CIMProperty(name, dataType, value, isKey, isPropogated, originClass);
        } catch (Exception e) {
            _logger.error("CimUtil.createCIMProperty() : " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Null on error, so callers must check before iterating; the returned iterator belongs to the
     * caller to close.
     */
    public static CloseableIterator<CIMInstance> enumerateInstances(WBEMClient client, CIMObjectPath objPath, boolean deep, boolean localOnly,
            boolean includeClassOrigin, String[] propList) {
        try {
            return client.enumerateInstances(objPath, deep, localOnly, includeClassOrigin, propList);
        } catch (Exception e) {
            _logger.error("CimUtil.enumerateInstances() : " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Returns the method's return value, with output parameters written into outArgs by the
     * client; null on error, which callers cannot tell apart from a null return value.
     */
    public static Object invokeMethod(WBEMClient client, CIMObjectPath objPath, String methodName, CIMArgument[] inArgs, CIMArgument[] outArgs) {
        try {
            return client.invokeMethod(objPath, methodName, inArgs, outArgs);
        } catch (Exception e) {
            _logger.error("CimUtil.invokeMethod() : " + e.getMessage());
        }
        return null;
    }
}
