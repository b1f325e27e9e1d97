/*
 * Parses a URL that may carry DSID, DanaInfo, Port, SSL and CT fields, and rewrites it to and from
 * a form that goes through the host given by Util.getIVEHost. The constructors run parseUrl once.
 * It strips those fields into state and records the host, port, protocol and file path. getURL,
 * getPlainURL and buildDanaSuffix then only read that state. getURL sends http and https URLs to
 * that host over https port 443 with a suffix naming the real target, and getPlainURL maps such a
 * URL back.
 */
package com.zaldatix;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

class ZaldatixURL
{
  /**
   * Starts as the given URL in the URL constructor and is replaced once the stripped text parses.
   * buildDanaSuffix and the archive check in getURL read its text.
   */
  private URL url = null;
  /**
   * Set only by the URL constructor; getURL and getPlainURL fall back to it when their rewrite
   * fails.
   */
  private URL originalUrl = null;
  /**
   * Keeps the whole token including its DSID= prefix, so the suffix can add it back after a comma.
   */
  private String dsid = null;

  // Content of the "DanaInfo" field found in the URL.
  private String danaInfo = null;

  private int danaPort = -1;

  // For generating URL suffix if dana info exists
  private String scheme;
  // host of the parsed URL
  private String host;
  private int    port;
  private String protocol;
  private String path;

  /**
   * True when the text began with jar:. createUrl then wraps results as jar URLs, and suffixes go
   * before the archive's '!' part.
   */
  private boolean inJar = false;

  ZaldatixURL(URL url)
  {
    path = "/";
    scheme = "http";
    this.host = null;
    this.port = -1;
    this.protocol = null;
    danaPort = -1;

    originalUrl = url;
    this.url = url;

    parseUrl(url.toString());
  }

  ZaldatixURL(String url)
  {
    path = "/";
    scheme = "http";
    host = null;
    port = -1;
    protocol = null;
    danaPort = -1;
    parseUrl(url);
  }

  /**
   * A DanaInfo value replaces the host only when the host equals the IVE host, compared without
   * case.
   */
  String getEffectiveHost()
  {
    if (danaInfo == null)
      return host;
    else if (!host.equalsIgnoreCase(Util.getIVEHost()))
      return host;
    else
      return danaInfo;
  }

  /**
   * Turns the percent escapes in an escaped DanaInfo field, from its start through its escaped
   * terminator, into plain characters so the literal searches in parseUrl can find it. Text
   * outside that span is kept as it is. A match at index 0 counts as no match, and a missing
   * terminator returns the path unchanged.
   */
  private String unescapeDanaInfo(String path)
  {
    String tmp = path.toLowerCase();

    // First see if $,danainfo=$ is in the URL 
    // Then see if $+ follows the $,danainfo=$ somewhere
    // Next the hex digits after the escape char ('%') are converted to an int
    // which is converted to a character which is inserted into the new path
    final String PATH_FIELD = "%2cdanainfo%3d";
    int danaInfoStart = tmp.indexOf(PATH_FIELD);

    if (danaInfoStart <= 0)
      return path;  // nothing left to do - return inputted path!

    final String DANA_END = "%2b";
    int pathEnd = tmp.indexOf(DANA_END, danaInfoStart);
    if (pathEnd < 0)
      return path;  // bad danaInfo WRT to '+'!

    pathEnd += DANA_END.length();
    String newPath = path.substring(0, danaInfoStart);
    int oldPos = danaInfoStart;
    int newPos = path.indexOf('%', oldPos);

    // Stops at the span end, when no '%' is left, or when fewer than three characters remain
    // before the span end.
    while ((oldPos < pathEnd) && (newPos >= 0) && ((pathEnd - newPos) >= 3))
    {
      newPath += path.substring(oldPos, newPos);
      try
      {
	int escapedChar = Integer.parseInt(path.substring(newPos+1,
							  newPos+3), 16);
	newPath += String.valueOf((char)escapedChar);
      }
      catch(NumberFormatException e)
      {
	if (Logger.isLogging())
	  Logger.log("src/ZaldatixURL.java", 89, Logger.Info,
		     "Number format exception while unescaping [" +
                     path + "] (escape sequence \"" +
                     path.substring(newPos, newPos+3) +
		     "\" at index " + newPos + ")");
	// An escape with bad hex digits is copied through as its three characters.
	newPath += path.substring(newPos, newPos+3);
      }
      oldPos = newPos+3;
      newPos = path.indexOf('%', oldPos);
    }

    if (oldPos < pathEnd)
      newPath += path.substring(oldPos, pathEnd);

    // add in portion of path (after '+')
    if (pathEnd < path.length())
      newPath += path.substring(pathEnd);

    return newPath;
  }

  /**
   * A null text leaves path null, and text without ':' keeps the constructor defaults. Protocols
   * other than http, https and jar keep the whole text as path with host and protocol null, which
   * sends getURL and getPlainURL to their non-http branches.
   */
  private void parseUrl(String path)
  {
    String protocol = null;

    if (path == null)
    {
      this.path = null;
      return;
    }
    int proto_end = path.indexOf(":");
    if (proto_end < 0)
    {
      if (Logger.isLogging())
	Logger.log("src/ZaldatixURL.java", 113, Logger.Info,
		   "initFromString: no protocol found, skipping: "+path);
      return;  // no protocol
    }
    protocol = path.substring(0, proto_end);

    if (!(protocol.equals("http")  ||
	  protocol.equals("https") || protocol.equals("jar")))
    {
      this.path = path;
      return;
    }

    if (path.toLowerCase().indexOf("%2c") > 0 &&
	path.toLowerCase().indexOf("%3d") > 0)
      path = unescapeDanaInfo(path);

    int dana_start = path.indexOf(",DSID=");
    int dana_dana = path.indexOf(",DanaInfo=");
    // the fields may also be separated by underscores instead of commas
    if (dana_start < 0)
      dana_start = path.indexOf("_DSID=");
    if (dana_dana < 0)
      dana_dana = path.indexOf("_DanaInfo=");
    if ((dana_start >= 0) || (dana_dana >= 0))
    {
      int dana_all_start = 0;  // point at real begining,
      if (dana_start < 0)
      {
        dana_all_start = dana_dana;  // only dana info
      }
      else if (dana_dana < 0)
      {
        dana_all_start = dana_start;  // only dana id
      }
      else if (dana_start < dana_dana)
      {
        dana_all_start = dana_start;
      }
      else
      {
        dana_all_start = dana_dana;
      }
      int dana_end = path.indexOf("+", dana_all_start);
      if (dana_end >= 0)
      {
        String danas = path.substring(dana_all_start, dana_end);

        //   path = path[0:danaStart] + path[danaEnd+1:]
        danas = danas.replace('_', ','); // put back in comma's - were escaped.
        path = path.substring(0, dana_all_start) + path.substring(dana_end + 1);
        StringTokenizer toks = new StringTokenizer(danas, ",");
        while (toks.hasMoreTokens())
        {
          String one_dana = toks.nextToken();
          // A Port value that is not a number throws NumberFormatException out of the constructor,
          // while unknown fields are only logged.
          if (one_dana.startsWith("DanaInfo="))
            this.danaInfo = one_dana.substring("DanaInfo=".length());
          else if (one_dana.startsWith("Port="))
            this.danaPort =
	      Integer.parseInt(one_dana.substring("Port=".length()));
          else if (one_dana.equals("SSL"))
	    scheme = "https";
          else if (one_dana.startsWith("DSID="))
            this.dsid = one_dana;
          // else skip CT=, SSO=, and ST=
	  else if (one_dana.startsWith("CT=") ||
                   one_dana.startsWith("SSO=") ||
                   one_dana.startsWith("ST="))
	  {
	    // just skip
	  }
	  else
	    Logger.log("src/ZaldatixURL.java", 168, Logger.Error,
                       "Invalid dana field: "+danas);
        }
      }
    }

    // jar: is dropped so the inner URL can be parsed, and inJar records that it was there.
    if (path.indexOf("jar:") == 0)
    {
      path = path.substring("jar:".length());
      this.inJar = true;
    }

    // merges all ..'s and ./'s
    path = Util.mergeDotsAndSlashes(path);

    // On a parse failure the error is logged, and host, port, protocol and path keep their earlier
    // values.
    try
    {
      URL url = new URL(path);
      this.url = url;
      host = url.getHost();
      port = url.getPort();
      this.protocol = url.getProtocol();
      this.path = url.getFile();
      if (this.path.length() == 0)
	this.path = "/";

      if (url.getRef() != null)
	this.path += "#" + url.getRef();
    }
    catch (Exception e)
    {
      Logger.log("src/ZaldatixURL.java", 193, e);
    }
  }

  /**
   * Builds the field text that getURL inserts into a path; it ends with '+', the terminator
   * parseUrl looks for. Example: with no DSID, host srv, port 8080 and scheme https, it gives
   * ,DanaInfo=srv,Port=8080,SSL followed by a CT field.
   */
  private String buildDanaSuffix(String danaHost, int danaPort,
				 String danaScheme)
  {
    String suffix;
    // A DSID taken from the parsed URL wins; otherwise a current one is added only when
    // Util.needToAddDSIDToURL says so.
    if (dsid != null)
      suffix = "," + dsid;
    else if (Util.needToAddDSIDToURL())
    {
      // get the DSID value
      String tmp = Util.getZaldatixDSID(false);
      if (tmp != null)
        suffix = "," + tmp;
      else
	suffix = "";
    }
    else
      suffix = "";

    suffix += ",DanaInfo=" + danaHost;

    if (danaPort > 0)
      suffix += ",Port=" + danaPort;

    if (danaScheme.equals("https"))
      suffix += ",SSL";

    try
    {
      // Do the logic for the CT field.
     // Get the archive list from the applet parameters.
     String paramValue = Util.getFirstApplet().getParameter("zaldatix-archive");
     String path = url.toString();
     int last=0;
     // Inside a jar the name is taken before '!', otherwise before '?'. Only the last path segment
     // is matched against the zaldatix-archive parameter.
     if(inJar)
     last=path.indexOf("!");
     else
     last = path.indexOf("?");

     if(last == -1)
     {
       last = path.length();
     }
     path = path.substring(0,last);
     int i = path.lastIndexOf("/");
     path = path.substring(i+1);
     
      // The segment needs only to occur as a substring of the parameter, so a name inside a longer
      // one also matches. An empty segment or any exception, such as a missing applet or
      // parameter, gives txt+.
      if (path.length() > 0)
      {
        int pos = paramValue.indexOf(path);
        if (pos >= 0)
        {
          suffix += ",CT=java+";
        }
        else
        {
          suffix += ",CT=txt+";
        }
      }
      else
      {
        suffix += ",CT=txt+";
      }
    }
    catch(Exception e)
    {
      suffix += ",CT=txt+";
    }
    return suffix;
  }

  /**
   * Tries archive rebasing first, then rewrites http and https URLs through the IVE host on https
   * port 443. Other protocols get the original URL or one rebuilt from path. A
   * MalformedURLException falls back to the original URL when there is one.
   */
  URL getURL() throws MalformedURLException
  {
    try
    {
      String path = null;
      if (url != null)
        path = url.toString();
      // Archives named in the zaldatix-archive parameter are re-based on their listed location or
      // the original code base. Any error falls through to the normal rewrite.
      if (url != null && path != null && path.indexOf("jar!")>0)
      {
        try 
        {
          URL hostCodeBase = Util.getOriginalCodeBase();
          String paramValue = Util.getFirstApplet().getParameter("zaldatix-archive");
          if(paramValue != null)
          {
            String file = null;
            String theJar = null;
            boolean found = false;
 
            // Takes the text up to .jar, keeps its last segment, and picks the first
            // comma-separated parameter entry that contains that name.
            file = path.substring(0,path.indexOf(".jar!")+4);
            int pathStart = file.lastIndexOf("/");
            if (pathStart >= 0)
            {
              file = theJar = file.substring(pathStart + 1);
              if (paramValue.indexOf(file) >= 0)
              {
                StringTokenizer st = new StringTokenizer(paramValue,",");
                while( st.hasMoreTokens() )
                {
                  String tok = st.nextToken();
                  if (tok.indexOf(file) >= 0)
                  {
                    found = true;
                    file = tok;
                    break;
                  }
                }
              }
            }
            if(found)
            {
              int last = path.indexOf("!");
              // An entry starting with http: is used as the archive's full location; otherwise the
              // name is appended to the original code base. With neither, the normal rewrite runs.
              if (file.startsWith("http:"))
              {
                if(inJar)
                  return new URL("jar:" + file + path.substring(last));
                return new URL( file + path.substring(last));
              }
              // if origin_codeBase is not null, use this as code base
              if ((hostCodeBase != null))
              {
                if (!inJar)
                  return new URL(hostCodeBase.toString() + theJar + path.substring(last));
                else
                  return new URL("jar:" + hostCodeBase.toString() + theJar + path.substring(last));
              }
             }
          }
        }
        catch(Exception e)
        {
          if (Logger.isLogging())
           Logger.log("src/ZaldatixURL.java", 325, Logger.Info,
                      "getURL:Rewritten excption: "+
                      e.toString()+
                      "FallBack to original Sequence");
        }
      }
      if (protocol != null && protocol.startsWith("http"))
      {
	// Without a host the rewrite is skipped: the original URL, or one built from path, is
	// returned.
	if (host == null)
	{
	  Logger.log("src/ZaldatixURL.java", 343, Logger.Error,
		     "No url host in: "+this.path+ " proto: "+protocol);
	  if (originalUrl != null)
	    return originalUrl;

	  return new URL(this.path);
	}

	String ive_host = Util.getIVEHost();

        if (host.equalsIgnoreCase(ive_host)) // host is the IVE host
        {
          // A URL already on the IVE host and without DanaInfo only has its scheme and port forced
          // to https and 443.
          if (danaInfo == null)
            return createUrl("https", ive_host, 443, this.path);
          else  // make suffix out of the danainfo host & account for '/'
          {
            String suffix = buildDanaSuffix(danaInfo, danaPort, scheme);
            if (this.path.endsWith("/"))  // end with /?
              return createUrl("https", ive_host, 443,
			      this.path + suffix);
            else
            {
              String thePath = null;
	      // The suffix goes before the last segment, so /a/b.html becomes /a/ + suffix + b.html.
	      // Inside a jar, the last '/' before '!' is used so the suffix lands in the archive's
	      // path.
	      int last = this.path.lastIndexOf("/");
              if (inJar)
              {
                int last2 = this.path.indexOf("!");
                if (last2 > 0)
                  last = this.path.lastIndexOf("/", last2);
              }
              thePath = this.path.substring(0, last+1)+suffix+this.path.substring(last+1);
              return createUrl("https", ive_host, 443, thePath);
            }
          }
        }
        else  // other host - go through the IVE
        {
          String suffix = buildDanaSuffix(host, port, protocol);
          if (this.path.endsWith("/"))  // end with /?
            return createUrl("https", ive_host, 443,
			     this.path + suffix + "/");
          else
          {
            String thePath = null;
            int last = this.path.lastIndexOf("/");
            if (inJar)
            {
              int last2 = this.path.indexOf("!");
              if (last2 > 0)
                last = this.path.lastIndexOf("/", last2);
            }
            thePath  = this.path.substring(0, last+1)+suffix+this.path.substring(last+1);
            return createUrl("https", ive_host, 443, thePath);
          }
        }
      }
      else
      {
	// use the original URL if there is one
	if (originalUrl != null)
	  return originalUrl;

	// file URLs are rebuilt from protocol and path
        if (protocol != null && protocol.equals("file"))
        {
          if ( inJar )
            return new java.net.URL("jar:"+protocol+":"+this.path);
          else
            return new java.net.URL(protocol+":"+this.path); 
        }
	else
	  return new URL(this.path);
      }
    }
    catch (MalformedURLException e)
    {
      if (Logger.isLogging())
        Logger.log("src/ZaldatixURL.java", 394, Logger.Info,
                   "getURL exception: "+e);
      if (originalUrl != null)
      {
        if (Logger.isLogging())
          Logger.log("src/ZaldatixURL.java", 396, Logger.Info,
                     "getURL Failed, use original: "+this.originalUrl);
	return originalUrl;
      }
      throw e;
    }
  }

  /**
   * Outside a jar this is the plain four-part URL. Inside, the same text becomes the file part of
   * a jar-protocol URL, and a port of 0 or less is left out.
   */
  URL createUrl(String protocol, String host, int port, String path)
    throws MalformedURLException
  {
    if (!inJar)
      return new URL(protocol, host, port, path);

    String newString = null;
    if (port > 0)
      newString = protocol + "://" + host + ":" + port + path;
    else
      newString = protocol + "://" + host + path;

    return new URL("jar", "", -1, newString);
  }

  URL getPlainURL() throws MalformedURLException
  {
    try
    {
      if (protocol == null || !protocol.startsWith("http"))
      {
	if (originalUrl != null)
	  return originalUrl;

	return new URL(this.path);
      }

      String ive_host = Util.getIVEHost();

      if (host != null && host.equalsIgnoreCase(ive_host))
      {
	URL url = null;
	if (danaInfo == null)
	{
	  url = new URL(protocol, ive_host, port, this.path);
	}
	else
	  url = new URL(scheme, danaInfo, danaPort, this.path);

	if (inJar)
	  url = new URL("jar:" + url.toString());

	return url;
      }
      return createUrl(protocol, host, port, path);
    }
    catch(MalformedURLException e)
    {
      Logger.log("src/ZaldatixURL.java", 449, e);
      if (originalUrl != null)
	return originalUrl;

      throw e;
    }
  }

  public String toString()
  {
    try
    {
      URL u = getPlainURL();
      String string = "Original: "+u.toString();
      if (originalUrl != null)
	string += " m_url: "+originalUrl.toString();
      return string;
    }
    catch(Exception e)
    {
      // Any failure of getPlainURL yields this text instead of an exception.
      return "Error URL";
    }
  }
}
