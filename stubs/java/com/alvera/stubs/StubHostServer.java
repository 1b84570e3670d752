/*
 * Stand-in for the internet hosts that the playlists name: the internet radio (Shoutcast v1) server with
 * its status page and live stream, and the podcast and file servers with their audio files and M3U
 * playlists. It is a small local HTTP server on http://localhost:8707, serving data from stubs/data
 * (relative to the working directory, or the system property "stubs.data"):
 *   /7.html          Shoutcast v1 status, every figure taken from this server's own live state
 *   /stream          stubs/data/stream.wav sent over and over until the client closes (one listener)
 *   /audio/<name>    plain audio files from stubs/data/audio
 *   /page.html       an HTML page (a host answering with a web page instead of audio)
 *   /playlist.m3u    an M3U playlist of two /audio files
 * Tests and the start command call StubHostServer.start().
 */
package com.alvera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubHostServer
{
	public static final int PORT = 8707;
	/** The configured listener limit; /stream refuses a client beyond it. */
	static final int MAX_LISTENERS = 32;

	/** The system property that holds the running server, so that every class loader's copy finds it. */
	private static final String RUNNING = "com.alvera.stubs.StubHostServer.running";
	private static HttpServer server;
	private static ExecutorService executor;
	private static int currentListeners;
	private static int peakListeners;
	private static final Set<String> uniqueListeners = new HashSet<>();

	private StubHostServer() {}

	/**
	 * Starts the server once per process and returns its port. A copy of this class in another class
	 * loader (Robolectric's sandbox) finds the running server in the system properties and uses it.
	 */
	public static synchronized int start()
	{
		server = (HttpServer) System.getProperties().get(RUNNING);
		if (server != null) return PORT;
		HttpServer created;
		try
		{
			created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		}
		catch (BindException e)
		{
			if (answers()) return PORT;
			throw new IllegalStateException("port " + PORT + " is taken by something else", e);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		executor = Executors.newCachedThreadPool(r ->
				{
					Thread t = new Thread(r, "StubHostServer");
					t.setDaemon(true);
					return t;
				});
		created.setExecutor(executor);
		created.createContext("/7.html", StubHostServer::status);
		created.createContext("/stream", StubHostServer::stream);
		created.createContext("/audio/", ex -> sendFile(ex, new File(dataDir(), "audio/" + ex.getRequestURI().getPath().substring(7)), "audio/wav"));
		created.createContext("/page.html", ex -> sendFile(ex, new File(dataDir(), "page.html"), "text/html"));
		created.createContext("/playlist.m3u", ex -> sendFile(ex, new File(dataDir(), "playlist.m3u"), "audio/x-mpegurl"));
		created.start();
		server = created;
		System.getProperties().put(RUNNING, created);
		return PORT;
	}

	/** Stops the running server, whichever copy of this class started it. */
	public static synchronized void stop()
	{
		server = (HttpServer) System.getProperties().remove(RUNNING);
		if (server == null) return;
		server.stop(0);
		if (executor != null) executor.shutdownNow();
		server = null;
		peakListeners = 0;
		uniqueListeners.clear();
	}

	private static boolean answers()
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/7.html").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(2000);
			try (InputStream in = c.getInputStream())
			{
				return c.getResponseCode() == 200 && new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<body>");
			}
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static File dataDir()
	{
		return new File(System.getProperty("stubs.data", "stubs/data"));
	}

	private static File streamFile()
	{
		return new File(dataDir(), "stream.wav");
	}

	/** Kilobits per second from a PCM WAV header (sampleRate * channels * bitsPerSample / 1000), 0 if none. */
	private static int wavBitrate(File file)
	{
		byte[] h = new byte[36];
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			in.readFully(h);
		}
		catch (IOException e)
		{
			return 0;
		}
		if (!new String(h, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") || !new String(h, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return 0;
		int channels = (h[22] & 0xff) | (h[23] & 0xff) << 8;
		long sampleRate = (h[24] & 0xff) | (h[25] & 0xff) << 8 | (h[26] & 0xff) << 16 | (long) (h[27] & 0xff) << 24;
		int bits = (h[34] & 0xff) | (h[35] & 0xff) << 8;
		return (int) (sampleRate * channels * bits / 1000);
	}

	private static void status(HttpExchange ex) throws IOException
	{
		File file = streamFile();
		boolean available = file.isFile();
		String line;
		synchronized (StubHostServer.class)
		{
			// The fields follow the Shoutcast v1 order of current, status, peak, max and unique
			// listeners and bitrate, but the seventh field is the stream file's name, where a real
			// Shoutcast server gives the current song title.
			line = currentListeners + "," + (available ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
					+ uniqueListeners.size() + "," + (available ? wavBitrate(file) : 0) + "," + file.getName();
		}
		send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void stream(HttpExchange ex) throws IOException
	{
		File file = streamFile();
		boolean admitted;
		synchronized (StubHostServer.class)
		{
			admitted = file.isFile() && currentListeners < MAX_LISTENERS;
			if (admitted)
			{
				currentListeners++;
				peakListeners = Math.max(peakListeners, currentListeners);
				uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
			}
		}
		if (!admitted)
		{
			send(ex, 503, "text/plain", "Stream unavailable or full".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try (OutputStream out = ex.getResponseBody())
		{
			byte[] audio = Files.readAllBytes(file.toPath());
			int bitrate = wavBitrate(file);
			ex.getResponseHeaders().set("Content-Type", "audio/wav");
			// This stub answers with a plain HTTP 200 status and no icy- headers, unlike a
			// Shoutcast v1 server, which opens its reply with an ICY 200 OK status line and icy-
			// metadata headers.
			ex.sendResponseHeaders(200, 0);
			while (true)
			{
				out.write(audio);
				out.flush();
				// Paced at the file's own bitrate, as a live source would be.
				Thread.sleep(bitrate > 0 ? audio.length * 8L / bitrate : 500);
			}
		}
		catch (IOException | InterruptedException closed)
		{
			// The client went away or the server stopped.
		}
		finally
		{
			synchronized (StubHostServer.class)
			{
				currentListeners--;
			}
			ex.close();
		}
	}

	private static void sendFile(HttpExchange ex, File file, String type) throws IOException
	{
		if (file.getPath().contains("..") || !file.isFile()) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		else send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
