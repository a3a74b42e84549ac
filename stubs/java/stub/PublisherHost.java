/*
 * Runs one Jetty server with a Solr dispatch filter on two local ports, and each start points Solr
 * at a new temporary data directory. A POST to the login path with the configured account answers
 * with a redirect and a random session cookie, kept only in memory. Requests to /solr on the main
 * port without such a cookie get 401, while the shard port skips that check.
 */
package stub;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.solr.servlet.SolrDispatchFilter;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Stand-in for the publisher's login service and its auth layer, hosting a real Solr 3.6.2 (home
 * stubs/solr). A POST to /las/login.htm with the one account answers 302 and a session cookie;
 * /solr/* on the main port answers 401 without an open session. The shard port stands for Solr's
 * own port inside the network and is let through.
 */
public class PublisherHost {

	public static final String COOKIE = "LASSESSION";

	protected Server server = new Server();

	protected Connector main = new SelectChannelConnector();

	protected Connector shard = new SelectChannelConnector();

	protected Set<String> sessions = ConcurrentHashMap.newKeySet();

	public PublisherHost(final String username, final String password, int port, int shardPort) {
		main.setHost("127.0.0.1");
		main.setPort(port);
		shard.setHost("127.0.0.1");
		shard.setPort(shardPort);
		server.setConnectors(new Connector[] { main, shard });

		Context context = new Context(server, "/", Context.NO_SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				if (!username.equals(req.getParameter("username")) || !password.equals(req.getParameter("password"))) {
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				String token = UUID.randomUUID().toString();
				sessions.add(token);
				Cookie cookie = new Cookie(COOKIE, token);
				cookie.setPath("/");
				resp.addCookie(cookie);
				resp.sendRedirect("/");
			}
		}), "/las/login.htm");
		context.addFilter(new FilterHolder(new Filter() {
			public void init(FilterConfig config) {
			}

			public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
					throws IOException, ServletException {
				if (req.getLocalPort() != getShardPort() && !hasSession((HttpServletRequest) req)) {
					((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
				chain.doFilter(req, resp);
			}

			public void destroy() {
			}
		}), "/solr/*", Handler.DEFAULT);
		FilterHolder solr = new FilterHolder(SolrDispatchFilter.class);
		solr.setInitParameter("path-prefix", "/solr");
		context.addFilter(solr, "/solr/*", Handler.DEFAULT);
		context.addServlet(DefaultServlet.class, "/");
	}

	protected boolean hasSession(HttpServletRequest req) {
		if (req.getCookies() != null) {
			for (Cookie c : req.getCookies()) {
				if (COOKIE.equals(c.getName()) && sessions.contains(c.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	public void start() throws Exception {
		System.setProperty("solr.solr.home", "stubs/solr");
		System.setProperty("solr.data.dir", Files.createTempDirectory("solr-data").toString());
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	public int getPort() {
		return main.getLocalPort();
	}

	public int getShardPort() {
		return shard.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: PublisherHost USERNAME PASSWORD [PORT] [SHARD_PORT]");
			System.exit(2);
		}
		PublisherHost host = new PublisherHost(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 8180,
				args.length > 3 ? Integer.parseInt(args[3]) : 8983);
		host.start();
		System.out.println("login: http://localhost:" + host.getPort() + "/las/login.htm");
		System.out.println("solr:  http://localhost:" + host.getPort() + "/solr (shards: localhost:"
				+ host.getShardPort() + "/solr)");
		host.server.join();
	}

}
