/* Stand-in of the host billing server: headers for file downloads. */
package ru.seltevo.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class FileDownload
{
	/** A Content-Disposition value with the file name percent-encoded in UTF-8 (RFC 6266), which every current browser reads. */
	public static String getContentDisposition( HttpServletRequest request, String fileName, boolean attachment )
	{
		String name = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
		return (attachment ? "attachment" : "inline") + "; filename=\"" + name + "\"; filename*=UTF-8''" + name;
	}
}
