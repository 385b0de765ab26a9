package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls between devices of the system: invoke posts the calling device's id, a class, an rmi*
 * method and its arguments (Java serialization) to http://&lt;address&gt;/rmi of the other
 * device, whose web server calls that public static method with an RMIContext naming the caller
 * first, and answers its return value or the exception it threw.
 */
public class RMISubstitute
{
    /**
     * The context of a call made by another device.
     */
    public static class RMIContext
    {
        private final String m_callerDevice;

        public RMIContext(String callerDevice)
        {
            m_callerDevice = callerDevice;
        }

        public String getCallerDevice()
        {
            return m_callerDevice;
        }
    }

    /** Calls className.method(context, args...) on a device; what it throws comes as IMException. */
    public static Object invoke(String device, String className, String method, Object... args) throws IMException
    {
        DotcomDevice target = DotcomConfig.getDevice(device);
        if (target == null)
        {
            throw new IMException("Unknown device " + device);
        }
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + target.getAddress() + "/rmi").openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (ObjectOutputStream out = new ObjectOutputStream(c.getOutputStream()))
            {
                out.writeObject(DotcomConfig.selfId());
                out.writeObject(className);
                out.writeObject(method);
                out.writeObject(args);
            }
            try (ObjectInputStream in = new ObjectInputStream(c.getInputStream()))
            {
                boolean returned = in.readBoolean();
                Object result = in.readObject();
                if (returned)
                {
                    return result;
                }
                throw result instanceof IMException ? (IMException) result : asIMException((Throwable) result);
            }
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw asIMException(e);
        }
    }

    private static IMException asIMException(Throwable t)
    {
        IMException e = new IMException(t.toString());
        e.initCause(t);
        return e;
    }

    /** The /rmi path: runs a call of another device and answers its outcome. */
    static void serve(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        boolean returned = false;
        Object result;
        try (ObjectInputStream in = new ObjectInputStream(request.getInputStream()))
        {
            String caller = (String) in.readObject();
            if (DotcomConfig.getDevice(caller) == null)
            {
                throw new IMException("RMI call from unknown device " + caller);
            }
            String className = (String) in.readObject();
            String method = (String) in.readObject();
            if (!method.startsWith("rmi"))
            {
                throw new IMException("Not an RMI method: " + method);
            }
            result = call(caller, className, method, (Object[]) in.readObject());
            returned = true;
        }
        catch (InvocationTargetException e)
        {
            result = e.getCause();
        }
        catch (Exception e)
        {
            result = e;
        }
        if (!returned)
        {
            Helper.ERRORLOG("RMISubstitute", Helper.throwable2String((Throwable) result));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeBoolean(returned);
            out.writeObject(result);
        }
        catch (IOException e)
        {
            // A value or exception that cannot be serialized comes back as its text.
            bytes.reset();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeBoolean(false);
                out.writeObject(new IMException(String.valueOf(result)));
            }
        }
        response.setContentType("application/x-java-serialized-object");
        bytes.writeTo(response.getOutputStream());
    }

    private static Object call(String caller, String className, String method, Object[] args) throws Exception
    {
        for (Method m : Class.forName(className).getMethods())
        {
            Class<?>[] types = m.getParameterTypes();
            // An IMScriptContext after the RMIContext is this device's own: callers send the rest.
            int first = types.length > 1 && types[1] == IMScriptContext.class ? 2 : 1;
            if (m.getName().equals(method) && Modifier.isStatic(m.getModifiers()) && types.length == args.length + first
                && types[0] == RMIContext.class)
            {
                Object[] all = new Object[types.length];
                all[0] = new RMIContext(caller);
                if (first == 2) all[1] = new IMScriptContext(null, null);
                System.arraycopy(args, 0, all, first, args.length);
                return m.invoke(null, all);
            }
        }
        throw new IMException("No RMI method " + className + "." + method);
    }
}
