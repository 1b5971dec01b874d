package org.sysavex.sdp.naming;

import java.io.UnsupportedEncodingException;

import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * A toolbox to manage IBIURL
 * <p>
 * IBIURL can be built given its string representation and the its components.
 * <p>
 * ibiurl://termid:userid/appid/service/path
 * <p>
 * rules
 * <ul>
 * <li>userid is mandatory and consists of a email address or *
 * <li>termid is mandatory
 * <li>appid is mandatory
 * <li>service is mandatory
 * <li>path is not mandatory and can be empty
 * </ul>
 */
public class IBIURL {

    private static final IbiLoggerInterface LOG = Log.getLog(IBIURL.class.getName());
    private String appid = "";
    private String service = "";
    private String protocol = "";
    private String path = "";
    private String termid = "";
    private String userid = "";
    // error messages
    private static final String MSG_MALFORMED_IBIURL = "malformed IBIURL ";
    private static final String MSG_COLON = " : ";

    public IBIURL(String ibiurl) throws MalformedIbiurlException {
        if (!fromString(ibiurl)) {
            if (Log.DEBUG_MODE) {
                // Fields keep whatever was parsed before the failure, so the log shows how far
                // parsing got.
                LOG.error(MSG_MALFORMED_IBIURL + protocol + MSG_COLON + termid + MSG_COLON + userid + MSG_COLON + appid + MSG_COLON + service + MSG_COLON + path);
            }
            throw new MalformedIbiurlException();
        }
        if (!isValidIbiurl()) {
            if (Log.DEBUG_MODE) {
                LOG.error(MSG_MALFORMED_IBIURL + protocol + MSG_COLON + termid + MSG_COLON + userid + MSG_COLON + appid + MSG_COLON + service + MSG_COLON + path);
            }
            throw new MalformedIbiurlException();
        }
    }

    /**
     * fromValues checks only the character sets. isValidIbiurl then also checks the protocol name
     * and that userid is an email address or "*".
     */
    public IBIURL(String protocol, String userid, String termid, String appid, String service, String path)
            throws MalformedIbiurlException {
        if (!fromValues(protocol, userid, termid, appid, service, path)) {
            if (Log.DEBUG_MODE) {
                // These are the constructor arguments, not the fields, because the parameters
                // shadow them.
                LOG.error(MSG_MALFORMED_IBIURL + protocol + MSG_COLON + termid + MSG_COLON + userid + MSG_COLON + appid + MSG_COLON + service + MSG_COLON + path);

            }
            throw new MalformedIbiurlException();
        }
        if (!isValidIbiurl()) {
            if (Log.DEBUG_MODE) {
                LOG.error(MSG_MALFORMED_IBIURL + protocol + MSG_COLON + termid + MSG_COLON + userid + MSG_COLON + appid + MSG_COLON + service + MSG_COLON + path);
            }
            throw new MalformedIbiurlException();
        }
    }

    /**
     * Parses an ibiurl of the form "ibiurl://termid:userid/appid/service/path". The termid is delimited by ':' to the
     * userid that is delimited by '/' to the appid value that is delimited by '/' to the service value. Finally, the
     * local path is delimited by '/' to the service value and can be empty.
     *
     * @return true if string representation is ok and if all mandatory values are set, false otherwise.
     */
    public boolean fromString(String identurl) {
        int start;
        int end;
        try {
            // Ibiurl begin with protocol://
            end = identurl.indexOf("://");
            // With no "://" there is no protocol, so nothing else can be parsed.
            if (end == -1)  // missing termid, appid, service or userid
            {
                return false;
            }
            protocol = identurl.substring(0, end);
            start = end + 3 ;

            // Do it only for ibiurl protocol
            if (!protocol.equals("ibiurl")) {
                return false;
            }

            // get device (mandatory)
            end = identurl.indexOf(':', start);
            if (end == -1)  // missing termid, appid, service or userid
            {
                return false;
            }
            termid = identurl.substring(start, end);
            start = end + 1;

            // get userid (mandatory)
            end = identurl.indexOf('/', start);
            if (end == -1)  // missing appid, service or userid
            {
                return false;
            }
            userid = identurl.substring(start, end);
            start = end + 1;

            // get appid (mandatory)
            end = identurl.indexOf('/', start);
            if (end == -1)  // missing appid or service
            {
                return false;
            }
            appid = identurl.substring(start, end);
            start = end + 1;

            // get service (mandatory)
            end = identurl.indexOf('/', start);
            if (end == -1)  // missing service
            {
                return false;
            }
            service = identurl.substring(start, end);
            start = end + 1;

            // get local path
            path = identurl.substring(start);

            return isValidIbiurl();
        } catch (StringIndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * Sets the ibiurl components. Protocol, userid, termid, appid and service are mandatory, the path can be empty
     * but not null.
     *
     * @return true if all values are ok, false otherwise.
     */
    public boolean fromValues(String prot, String user, String dev, String app, String servcid, String pth) {
        if (!checkValueNotEmpty(prot)) return false;
        if (!checkValueNotEmpty(user)) return false;
        if (!checkValueNotEmpty(dev))  return false;
        if (!checkValueNotEmpty(app))  return false;
        if (!checkValueNotEmpty(servcid)) return false;
        // The path may be empty but not null. Unlike isValidIbiurl, this check rejects '=' and
        // '+'.
        if (!checkValue(pth)) return false;

        protocol = prot;
        userid = user;
        termid = dev;
        appid = app;
        service = servcid;
        path = pth;
        return true;
    }

    public String getAppid() {
        return appid;
    }

    public String getPath() {
        return path;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getService() {
        return service;
    }

    public String getTermid() {
        return termid;
    }

    public String getUserid() {
        return userid;
    }

    public void setAppid(String a) {
        appid = a;
    }

    public void setPath(String s) {
        path = s;
    }

    public void setProtocol(String s) {
        protocol = s;
    }

    public void setService(String s) {
        service = s;
    }

    public void setTermid(String s) {
        termid = s;
    }

    public void setUserid(String s) {
        userid = s;
    }

    /**
     * @return the ibiurl value with the following representation:
     * protocol://termid:userid/appid/service/path
     */
    @Override
    public String toString() {
        return protocol + "://" + termid + ":" + userid + "/" + appid + "/" + service + "/" + path;
    }

    /**
     * check if a field is OK.
     * 
     *
     * @param value
     *            tocheck
     * @return true if charset are ok, false otherwise
     */
    private boolean checkValueNotEmpty(String value) {
        int i;
        byte b;

        if ((value == null) || value.equals("")) {
            return false;
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        // Each UTF-8 byte of a non-ASCII character is negative as a signed byte, so it falls
        // outside every range, and any non-ASCII character is rejected.
        for (i = 0; i < bytes.length; i++) {         // a-z 0-9 A-Z - _ @ . *
            b = bytes[i];
            if (!((b >= 97 && b <= 122) || (b >= 48 && b <= 57)
                    || (b >= 65 && b <= 90) || (b == 45) || (b == 95) || (b == 64)
                    || (b == 46) || (b == 42))) {
                return false;
            }
        }
        return true;
    }

    /**
     * check if a field is OK.
     * 
     *
     * @param username
     *            tocheck
     * @return true if charset are ok, false otherwise
     */
    private boolean checkValidUsername(String username) {
        int i;
        byte b;

        if ((username == null) || username.equals("")) {
            return false;
        }

        byte[] bytes;
        try {
            bytes = username.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        for (i = 0; i < bytes.length; i++) {         // a-z 0-9 A-Z - _ .
            b = bytes[i];
            if (!((b >= 97 && b <= 122) || (b >= 48 && b <= 57)
                    || (b >= 65 && b <= 90) || (b == 45) || (b == 95) || (b == 46))) {
                return false;
            }
        }
        return true;
    }

    /**
     * check if a field is OK.
     * 
     *
     * @param domainname
     *            tocheck
     * @return true if charset are ok, false otherwise
     */
    private boolean checkValidDomainname(String domainname) {
        int i;
        byte b;

        if ((domainname == null) || domainname.equals("")) {
            return false;
        }

        byte[] bytes;
        try {
            bytes = domainname.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        for (i = 0; i < bytes.length; i++) {         // a-z 0-9 A-Z - .
            b = bytes[i];
            if (!((b >= 97 && b <= 122) || (b >= 48 && b <= 57)
                    || (b >= 65 && b <= 90) || (b == 45) || (b == 46))) {
                return false;
            }
        }
        return true;
    }

    /**
     * check if the value is OK (can be empty)
     * 
     *
     * @param value
     *            tocheck
     * @return true if charset are ok, false otherwise
     */
    private boolean checkValue(String value) {
        int i;
        byte b;

        if (value == null) {
            return false;
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        for (i = 0; i < bytes.length; i++) {         // a-z 0-9 A-Z - _ @ . * /
            b = bytes[i];
            if ((b >= 97 && b <= 122) || (b >= 48 && b <= 57)
                    || (b >= 65 && b <= 90) || (b == 45) || (b == 95) || (b == 64)
                    || (b == 46) || (b == 42) || (b == 47)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * check if a field is OK (can be empty).
     * 
     *
     * @param value
     *            tocheck
     * @return true if charset are ok, false otherwise
     */
    private boolean checkValueExtra(String value) {
        int i;
        byte b;

        if (value == null) {
            return false;
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        for (i = 0; i < bytes.length; i++) {         // a-z 0-9 A-Z - _ @ . * / = +
            b = bytes[i];
            if (!((b >= 97 && b <= 122) || (b >= 48 && b <= 57)
                    || (b >= 65 && b <= 90) || (b == 45) || (b == 95) || (b == 64)
                    || (b == 46) || (b == 42) || (b == 47) || (b == 61) || b == 43)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * @return true if the ibiurl is ok
     */
    public boolean isValidIbiurl() {
        // if protocol different on ibiurl => false
        if (!protocol.equalsIgnoreCase("ibiurl")) {
            return false;
        }
        if (!checkValueNotEmpty(userid)) {
            return false;
        }
        if (!checkValueNotEmpty(termid)) {
            return false;
        }
        if (!checkValueNotEmpty(appid)) {
            return false;
        }
        if (!checkValueNotEmpty(service)) {
            return false;
        }
        // The path allows '=' and '+' as well, which fromValues does not accept.
        if (!checkValueExtra(path)) {
            return false;
        }

        // Runs after the charset checks, so the userid already has only allowed characters. This
        // adds the email or "*" form.
        if(!checkEmail(userid)) {
            return false;
        }

        return true;
    }


    /**
     * check if a email address is OK.
     * 
     *
     * @param emailaddr
     *            the address
     * @return true if charset are ok, false otherwise
     */
    private boolean checkEmail(String emailaddr) {
        String username= "";
        String domainname="";

        // * case :
        if (emailaddr.equals("*")) {
            return true;
        }

        // The split is at the first '@'. A second '@' lands in the domain part, which rejects '@'.
        int idx1 = emailaddr.indexOf('@');
        if (idx1 == -1) {
            return false;
        }

        username = emailaddr.substring(0, idx1);
        domainname = emailaddr.substring(idx1+1);

        // An empty part on either side fails, so "@x.org" and "bob@" are rejected. A user part of
        // "*" also fails because the username check excludes '*'.
        if (!checkValidDomainname(domainname)) {
            return false;
        }
        if (!checkValidUsername(username)) {
            return false;
        }
        return true;
    }

    /**
     * 
     * @param ibi the other ibiurl
     * @return true if ibi equal ibiurl
     */
    public boolean equals(IBIURL ibi) {
        // Comparison ignores case and leaves out the protocol.
        if (ibi==null) return false;
        if (userid.equalsIgnoreCase(ibi.getUserid())
                && termid.equalsIgnoreCase(ibi.getTermid())
                && appid.equalsIgnoreCase(ibi.getAppid())
                && service.equalsIgnoreCase(ibi.getService())
                && path.equalsIgnoreCase(ibi.getPath())) {
              return true;

        }
        return false;
    }

    /**
     * The hash follows toString, matching equals(Object), which compares the exact, case-sensitive
     * string form.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        // Any object whose toString gives the same text counts as equal, including a plain String.
        return toString().equals(obj.toString());
    }

}
