/* Stand-in for the host web framework: request and response helpers. */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;

public class ServletUtil {

    /** A parameter of the raw query string only, never of a POST body. */
    public static String queryParam(HttpServletRequest request, String name) {
        String query = request.getQueryString();
        return query == null ? null : URIUtil.queryParam("?" + query, name);
    }

    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new OperationException(e);
        }
    }

    /** A UTF-8 writer on the response, gzipped when the request accepts it. */
    public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setCharacterEncoding("UTF-8");
        OutputStream out = response.getOutputStream();
        String accept = request.getHeader("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            response.setHeader("Content-Encoding", "gzip");
            out = new GZIPOutputStream(out);
        }
        return new OutputStreamWriter(out, "UTF-8");
    }

    /** The response body, un-gzipped when it is gzip encoded. */
    public static InputStream negotiateInputStream(HttpResponse response) throws IOException {
        InputStream in = response.getEntity().getContent();
        Header encoding = response.getFirstHeader("Content-Encoding");
        return encoding != null && encoding.getValue().contains("gzip") ? new GZIPInputStream(in) : in;
    }

    /** The charset the response names, or null. */
    public static String responseCharset(HttpResponse response) {
        ContentType type = ContentType.get(response.getEntity());
        Charset charset = type == null ? null : type.getCharset();
        return charset == null ? null : charset.name();
    }

    /** Passes the response's status and body on. */
    public static void pipeResponse(HttpServletRequest request, HttpResponse response, HttpServletResponse resp) throws IOException {
        resp.setStatus(response.getStatusLine().getStatusCode());
        if (response.getEntity() != null) {
            try (InputStream in = negotiateInputStream(response)) {
                OutputStream out = resp.getOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            }
        }
    }

    /** scheme://host:port plus the context path. */
    public static String externalContext(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
    }
}
