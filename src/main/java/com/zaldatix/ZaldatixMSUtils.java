/*
 * Reaches the com.ms security and registry classes only through reflection, by class name, so this
 * code loads without linking to them; the typed getters at the end also take RegKey. The invoke_
 * and new_ helpers look up a constructor or method from the runtime classes of their arguments and
 * pass reflection exceptions to the caller. The getStringValue, getIntValue and getBinaryValue
 * overrides sit on top of those helpers. They hide or change a few proxy-related values
 * ("AutoConfigURL", "ProxyEnable", "DefaultConnectionSettings"), log any failure and return a
 * fallback instead of throwing.
 */
package com.zaldatix;

import com.ms.lang.RegKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ZaldatixMSUtils {
    /**
     * Fully qualified class names that the reflective helpers below pass to Class.forName.
     */
    public final static String kclassFileIORequest = "com.ms.security.permissions.FileIORequest";
    public final static String kclassISecurityRequest = "com.ms.security.ISecurityRequest";
    public final static String kclassPermissionID = "com.ms.security.PermissionID";
    public final static String kclassPolicyEngine = "com.ms.security.PolicyEngine";
    public final static String kclassRegKey = "com.ms.lang.RegKey";
    public final static String kclassRegistryRequest = "com.ms.security.permissions.RegistryRequest";

    public static Object staticFieldForName(String className, String staticFieldName)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Object obj = null;
        try {
            Class cls = Class.forName(className);
            Field fld = cls.getField(staticFieldName);
            // The null receiver works only because the field is static. An instance field would
            // throw here, and that exception is not one of the three caught below.
            obj = fld.get(obj);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            throw e;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw e;
        }
        return obj;
    }

    /**
     * RegKey constructor wrapper
     */
    public static Object new_RegKey( Object hkey, Object subKey, Object access )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InstantiationException
    , InvocationTargetException
    {
        // Looks up the (int, subKey class, int) constructor. hkey and access must be Integer
        // objects, which reflection unboxes. subKey's runtime class must equal the declared
        // parameter type exactly, because getConstructor does not accept a subclass.
        Class cls = Class.forName(kclassRegKey);
        // If subKey is null, subKey.getClass() throws a NullPointerException before any lookup,
        // and callers see that instead of one of the declared exceptions.
        Constructor cnst = cls.getConstructor
                ( new Class[] {
                        int.class
                                , subKey.getClass()
                                , int.class
                        } );
        // Arguments go in the same order as the parameter types above: hkey, subKey, access.
        return cnst.newInstance( new Object[] { hkey, subKey, access } );
    }

    /**
     * RegKey.getStringValue wrapper
     */
    public static String invoke_RegKey_getStringValue( Object key, Object name, Object defValue )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InvocationTargetException
    {
        Class rkClass = Class.forName(kclassRegKey);
        // Class arr for regKey methods
        Class[] arg = { name.getClass(), defValue.getClass() };
        Method meth = rkClass.getMethod("getStringValue", arg);
        // The method's parameter types come from the arguments' runtime classes, so a name of
        // another type finds no method and throws NoSuchMethodException.
        String rc = (String)meth.invoke(key, new Object[] { name, defValue });
        return rc;
    }
    public static String invoke_RegKey_getStringValue( Object key, Object name )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InvocationTargetException
    {
        Class cl= Class.forName(kclassRegKey);
        Method meth = cl.getMethod("getStringValue", new Class[] { name.getClass()});
        String rc = (String)meth.invoke(key, new Object[] { name });
        return rc;
    }

    /**
     * RegKey.getIntValue wrapper
     */
    public static int invoke_RegKey_getIntValue( Object key, Object name, int defValue )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InvocationTargetException
    {
        Class rkClass = Class.forName(kclassRegKey);
        Method meth = rkClass.getMethod("getIntValue",
                new Class[] { name.getClass(), int.class }
        );
                // Boxing defValue lets Method.invoke unbox it into the int parameter found above.
                Integer I = new Integer(defValue);

        // Reflection boxes the int result, so it is cast to Integer and unwrapped. A null key
        // throws before the call is made.
        int rc = ((Integer )meth.invoke(key, new Object[] { name, I } )).intValue();
                return rc;
     }
    public static int invoke_RegKey_getIntValue( Object key, Object name )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InvocationTargetException
    {
        Class rkClass = Class.forName(kclassRegKey);
        Method meth = rkClass.getMethod("getIntValue",
                new Class[] { name.getClass()}
        );

        // Same unboxing of the reflected int result as in the three-argument form.
        int rc = ((Integer )meth.invoke(key, new Object[] { name } )).intValue();
                return rc;
     }

    /**
     * RegKey.getBinaryValue wrapper
     */
    public static byte[] invoke_RegKey_getBinaryValue( Object key, Object name )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InvocationTargetException
    {
        Class rkClass = Class.forName(kclassRegKey);
        Method meth = rkClass.getMethod("getBinaryValue", new Class[] { name.getClass() });
        byte[] rc = (byte[])meth.invoke(key, new Object[] { name });
        return rc;
    }

    /**
     * RegKey.close wrapper
     */
    public static void invoke_RegKey_close( Object key )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InvocationTargetException
    {
        Class rkClass = Class.forName(kclassRegKey);
        // close takes no arguments, so both the parameter-type array and the argument array are
        // empty.
        Method meth = rkClass.getMethod("close", new Class[] {} );
        meth.invoke(key, new Object[] { });
    }

    /**
     * RegistryRequest constructor wrapper
     */
    public static Object new_RegistryRequest( Object access, Object key )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InstantiationException
    , InvocationTargetException
    {
        Class cls = Class.forName(kclassRegistryRequest);
        // access must be an Integer so it can be unboxed to the int parameter. key's runtime class
        // must match the declared parameter type exactly.
        Constructor cnst = cls.getConstructor( new Class[] { int.class, key.getClass() } );
        return cnst.newInstance( new Object[] { access, key } );
    }

    /**
     * FileIORequest constructor wrapper
     */
    public static Object new_FileIORequest( Object access, Object path )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InstantiationException
    , InvocationTargetException
    {
        Class cls = Class.forName(kclassFileIORequest);
        // Follows the same pattern as new_RegistryRequest: access is unboxed to int, and path's
        // runtime class selects the constructor.
        Constructor cnst = cls.getConstructor( new Class[] { int.class, path.getClass() } );
        return cnst.newInstance( new Object[] { access, path } );
    }

    public static void invoke_PolicyEngine_checkCallersPermission( Object permissionId )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InvocationTargetException
    {
        // The method is looked up with parameters (the permission ID's runtime class, Class[]), and
        // null is passed for the array argument.
        Class cls = Class.forName(kclassPolicyEngine);
        // This empty array only supplies Class[].class as the second parameter type for the
        // lookup.
        Class[] list = { };
        Method meth = cls.getMethod( "checkCallersPermission", new Class[] { permissionId.getClass(), list.getClass() } );
        // The receiver is null because checkCallersPermission is static. The second argument is
        // passed as null, not as the empty array.
        meth.invoke( null, new Object[] { permissionId, null } );
    }


    public static void invoke_PolicyEngine_checkPermission( Object req )
            throws ClassNotFoundException
    , NoSuchMethodException
    , IllegalAccessException
    , InvocationTargetException
    {
        Class cl = Class.forName(kclassPolicyEngine);
        Class isc = Class.forName(kclassISecurityRequest);
        // The parameter type is the ISecurityRequest class itself, so req may be any object that
        // is an instance of it. getMethod requires that exact declared type.
        Method meth = cl.getMethod( "checkPermission", new Class[] { isc } );
        // Any exception that the policy check throws reaches the caller wrapped in
        // InvocationTargetException.
        meth.invoke( null, new Object[] { req } );
    }

    /**
     * Override RegKey.getStringValue
     **/
    public static String getStringValue(RegKey key, String name) {
        // This runs outside the try, so a null name throws a NullPointerException to the caller.
        // For "AutoConfigURL" the value is never read from the key.
        if (name.compareTo("AutoConfigURL") == 0) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 206, Logger.Info, "AutoConfigURL overridden");
            }
            return null;
        }
        try {
            return invoke_RegKey_getStringValue(key, name);
        }
        catch (InvocationTargetException x) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 212, Logger.Info,
                          "Could not get string value of registry key " +
                          name + ": " +
                          x.getTargetException().toString());
            }
        }
        catch (Exception x) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 214, Logger.Info, "Could not get string value of registry key "+name+": " +x);
            }
        }
        // Reached after either catch, so any failure looks the same as a missing value.
        return null;
    }

    /**
     * Override RegKey.getStringValue
     **/
    public static String getStringValue(RegKey key, String name, String defval) {
        // As in the two-argument form: "AutoConfigURL" gives null. Failures return defval.
        if (name.compareTo("AutoConfigURL") == 0) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 223, Logger.Info, "AutoConfigURL overridden");
            }
            return null;
        }
        try {
            // Inside this try, a failure in the call or the lookup falls back to defval, not null.
            return invoke_RegKey_getStringValue(key, name, defval);
        }
        catch (InvocationTargetException x) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 230, Logger.Info,
                          "Could not get string value of registry key " +
                          name + ": " +
                          x.getTargetException().toString());
            }
        }
        catch (Exception x) {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixMSUtils.java", 232, Logger.Info, "Could not get string value of registry key "+name+": "+x);
        }
        // When the read fails, the caller's default comes back, even if that default is null.
        return defval;
    }

    /**
     * Override RegKey.getIntValue
     **/
    public static int getIntValue(RegKey key, String name) {
        // "ProxyEnable" always reads as 0 and the key is never consulted. As with the string
        // getters, a null name throws before the try.
        if (name.compareTo("ProxyEnable") == 0) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 240, Logger.Info, "ProxyEnable overridden");
            }
            return 0;
        }
        try {
            return invoke_RegKey_getIntValue(key, name);
        }
        catch (InvocationTargetException x) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 246, Logger.Info,
                          "Could not get int value of registry key " +
                          name + ": " + x.getTargetException().toString());
            }
        }
        catch (Exception x) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 248, Logger.Info, "Could not get int value of registry key " + name + ": " + x);
            }
        }
        // A failed read gives 0, the same value the "ProxyEnable" override returns, so callers
        // cannot tell the two apart.
        return 0;
    }

    /**
     * Override RegKey.getIntValue
     **/
    public static int getIntValue(RegKey key, String name, int defval) {
        // The "ProxyEnable" override gives 0; a failed read returns defval.
        if (name.compareTo("ProxyEnable") == 0) {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixMSUtils.java", 256, Logger.Info, "ProxyEnable overridden");
            return 0;
        }
        try {
            // defval is passed through as the stored method's default and is also the fallback if
            // the call fails.
            return invoke_RegKey_getIntValue(key, name, defval);
        }
        catch (InvocationTargetException x) {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixMSUtils.java", 263, Logger.Info,
                          "Could not get int value of registry key " +
                          name + ": " + x.getTargetException().toString());
        }
        catch (Exception x) {
            if (Logger.isLogging())
                Logger.log("src/ZaldatixMSUtils.java", 265, Logger.Info, "Could not get int value of registry key " + name + ": " + x);
        }
        return defval;
    }

    /**
     * Override RegKey.getBinaryValue
     **/
    public static byte[] getBinaryValue(RegKey key, String name) {
        byte[] rc = null;

        try {
            // rc is assigned before the name check, so a failure after this point still returns
            // the unmodified array.
            rc = invoke_RegKey_getBinaryValue(key, name);
            // Only this value name is changed. Every other binary value is returned as read.
            if (name.compareTo("DefaultConnectionSettings") == 0) {
                // Clears bits 1 to 3 of the ninth byte and keeps the rest; for example 0x0F
                // becomes 0x01. An array shorter than nine bytes throws here, which the generic
                // catch handles, and the original array is returned.
                rc[8] &= ~0xE;
                if (Logger.isLogging()) {
                    Logger.log("src/ZaldatixMSUtils.java", 279, Logger.Info, "Proxy Bits overridden");
                }
            }
        }
        catch (InvocationTargetException x) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 282, Logger.Info,
                          "Could not get binary value of registry key " +
                          name + ": " +
                          x.getTargetException().toString());
            }
        }
        catch (Exception x) {
            if (Logger.isLogging()) {
                Logger.log("src/ZaldatixMSUtils.java", 284, Logger.Info,
                          "Could not get binary value of registry key " +
                          name + ": " + x);
            }
        }
        // This is null if the reflective read failed before rc was assigned.
        return rc;
    }
}
