package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * The pages' images, written by script.
 */
public class Button
{
    /**
     * A script writing an IMG of /scripts/&lt;name&gt;.svg; jsAttrs are further attributes,
     * already encoded for a script string.
     */
    public static String getJsImage(IMSession session, String name, int width, int height, String jsAttrs)
    {
        return "<SCRIPT>document.write('<IMG src=\"/scripts/" + JSHelper.jsEncode(name) + ".svg\" width=" + width
               + " height=" + height + jsAttrs + ">');</SCRIPT>";
    }
}
