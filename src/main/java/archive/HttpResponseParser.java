/*
 * Serves two roles. As a ChunkListener bound to an ArchiveEntryReader, it forwards each chunk to
 * that reader's open entry. Its static helpers parse an HTTP response from a LineReader:
 * parseResponse skips blank lines, checks the status line and reads the headers through
 * readHeaders. A 200 status returns an HttpRequest, a 407 status throws a proxy authentication
 * error, and any other code throws an error carrying the body read by readBody.
 */
package archive;

import arc.http.Http;
import arc.http.HttpRequest;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class HttpResponseParser implements ChunkListener
	{
	/**
	 * Leaves owner unset; only the static parsing helpers apply to such an instance.
	 */
	public HttpResponseParser() {}

	private ArchiveEntryReader owner;

	HttpResponseParser(final ArchiveEntryReader owner)
		{
		this.owner = owner;
		}

	public final void accept(final DataChunk chunk)
		{
		// Chunks that arrive while no entry is open are dropped.
		if (this.owner.currentEntry != null) {
		this.owner.currentEntry.feed(chunk);
		}
		}

	public static HttpRequest parseResponse(final LineReader rdr) throws IOException, Exception
		{
		// Skip leading empty lines and keep the first character of the status line.
		rdr.line.setLength(0);
		for ( ; ; )
			{
			// Each CR LF pair is consumed; the first other byte, or a CR with the byte after it,
			// is kept in line.
			final int b = rdr.input.read();
			if (b != '\r')
				{
				rdr.line.append((char)b);
				rdr.needsReset = false;
				break;
				}

			final int lf = rdr.input.read();
			if (lf != '\n')
				{
				rdr.line.append('\r');
				rdr.line.append((char)lf);
				rdr.needsReset = false;
				break;
				}
			}

		// If no status line follows, the result is null rather than an exception.
		if (!rdr.readNextLine()) return null;

		final String proto = rdr.getNextToken();
		final String code = rdr.getNextToken();
		final String message = rdr.getNextTokenWithSpaces();

		if (proto == null) throw new EOFException();
		// The version comes from the text after the last '/': "HTTP/1.1" gives token "1.1", so
		// major 1 and minor 1.
		int start = proto.lastIndexOf('/');
		if (start == -1) throw new Exception("Expected HTTP version token. Found '" + proto + "'");

		String token = proto.substring(start+1);
		int end = token.indexOf('.');
		if (end == -1) throw new Exception("Expected HTTP version token. Found '" + token + "'");

		final HttpVersion ver = new HttpVersion(
			Integer.parseInt(token.substring(0, end)),
			Integer.parseInt(token.substring(end+1)));

		if (code == null)
			throw new Exception("Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': missing status code.");
		if (message == null)
			throw new Exception("Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': missing status value.");

		try {
		// The code is parsed here only to check it, so a non-integer code gets a message that
		// quotes it.
		Integer.parseInt(code);
		}
		catch (Throwable x)
			{
			throw new Exception("Expected HTTP response of the form: 'HTTP/<version> <status code> <status value>': status code is not an integer. Found '" + code + "'");
			}

		// Headers are read before the switch so that readBody can use their length, type and
		// charset.
		final Vector headers = readHeaders(rdr);
		final HttpRequest resp = new HttpRequest(0, 0, null, null, ver, headers, rdr);

		switch (Integer.parseInt(code))
			{
			case(200):
				return resp;

			case(407):
				throw new Http.ExProxyAuthenticationRequired(message);

			default:
				final String body = HttpResponseParser.readBody(resp, rdr);
				throw new Http.ExError(Integer.parseInt(code), message, body);
			}
		}

	public static String readBody(final HttpRequest r, final LineReader reader) throws IOException
		{
		// Returns null when the content length is -1 or the type is missing; lines are joined
		// without separators, so "a\nb" becomes "ab".
		if (r.getContentLength() == -1L) return null;

		final String type = r.getContentType();
		if (type == null) return null;

		final String charset = r.getCharset();
		BufferedReader rdr =
			(charset == null) ?
			new BufferedReader(new InputStreamReader(new EntryBytes(reader.input, r.getContentLength()))) :
			new BufferedReader(new InputStreamReader(new EntryBytes(reader.input, r.getContentLength()), charset));

		final StringBuffer b = new StringBuffer();
		String line = rdr.readLine();
		while (line != null)
			{
			b.append(line);
			line = rdr.readLine();
			}

		return b.toString();
		}

	public static Vector readHeaders(final LineReader reader) throws IOException
		{
		Vector headers = null;
		while (reader.readNextLine())
			{
			String key = reader.getNextToken();
			// "Host:" is cut to "Host"; a key without a colon consumes the next token, so "Host :
			// x" drops the ":".
			final int pos = key.lastIndexOf(':');
			if (pos != -1) key = key.substring(0, pos);
			else
				reader.getNextToken();

			final String value = reader.getNextTokenWithSpaces();
			// The vector is created lazily, so a response with no header lines yields null.
			if (headers == null) headers = new Vector(8);
			headers.add(new ComparablePair(key, value));
			}

		return headers;
		}
	}
