/*
 * Every response code is 402 and every stream open throws IOException, so any request through this
 * connection reads as unpaid; the method and properties are only stored.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Stand-in for the SMS billing connection (billing services are not rebuilt here). NetworkTask
 * opens it for "sms" URLs; it keeps the request it is given and always answers 402 Payment
 * Required, so a purchase through it is never paid.
 */
public class XConnection implements HttpConnection {
	private String method = GET;
	private final java.util.Hashtable properties = new java.util.Hashtable();

	public int getResponseCode() throws IOException { return HTTP_PAYMENT_REQUIRED; }
	public String getResponseMessage() throws IOException { return "Payment Required"; }
	public void setRequestMethod(String m) throws IOException { method = m; }
	public String getRequestMethod() { return method; }
	public void setRequestProperty(String key, String value) throws IOException { properties.put(key, value); }
	public String getRequestProperty(String key) { return (String) properties.get(key); }
	public DataInputStream openDataInputStream() throws IOException { throw new IOException("not paid"); }
	public InputStream openInputStream() throws IOException { throw new IOException("not paid"); }
	public OutputStream openOutputStream() throws IOException { throw new IOException("not paid"); }
	public DataOutputStream openDataOutputStream() throws IOException { throw new IOException("not paid"); }
	public void close() throws IOException {}
	public String getURL() { return "sms:"; }
	public String getProtocol() { return "sms"; }
	public String getHost() { return null; }
	public String getFile() { return null; }
	public String getRef() { return null; }
	public String getQuery() { return null; }
	public int getPort() { return 0; }
	public long getExpiration() throws IOException { return 0; }
	public long getDate() throws IOException { return 0; }
	public long getLastModified() throws IOException { return 0; }
	public String getHeaderField(String name) throws IOException { return null; }
	public int getHeaderFieldInt(String name, int def) throws IOException { return def; }
	public long getHeaderFieldDate(String name, long def) throws IOException { return def; }
	public String getHeaderField(int n) throws IOException { return null; }
	public String getHeaderFieldKey(int n) throws IOException { return null; }
	public String getType() { return null; }
	public String getEncoding() { return null; }
	public long getLength() { return -1; }
}
