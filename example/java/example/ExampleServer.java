package example;

import com.huawei.bsp.biz.rest.filter.CSRFFilter;
import com.huawei.bsp.biz.rest.gapi.impl.ResourceROAListener;
import com.huawei.bsp.biz.rest.push.EventReceiveManager;
import com.huawei.bsp.biz.util.SessionUtil;
import com.huawei.bsp.roa.servlet.RestDispatcherServlet;

import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example host of the library: Jetty with CSRFFilter, ResourceROAListener and the ROA dispatcher at /rest/*,
 * EventService under /demo with a listener that prints what it receives, and one signed-in session.
 * The port is the setting example.port (default 8080); the app root is example/approot.
 */
public final class ExampleServer {

    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        // Falls back to 8080 when example.port is unset. A non-numeric value makes parseInt throw,
        // and the server never starts.
        int port = Integer.parseInt(System.getProperty("example.port", "8080"));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Names the ROA context whose resources the printed URLs under /rest/demo reach.
        context.setInitParameter("ResourceROAContextPath", "/demo");
        context.addEventListener(new ResourceROAListener());
        context.addFilter(CSRFFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(RestDispatcherServlet.class, "/rest/*");
        // Registered on /demo, the path that the printed event PUT targets.
        EventReceiveManager.registerEventServcie("/demo");
        EventReceiveManager.registerListener(event -> System.out.println("received event " + event.getEventId()),
            "hello");
        // Gives session demo-session the csrf value demo-csrf. The printed PUT sends that value as
        // roarand with this session cookie, so CSRFFilter lets it through. The last printed
        // command has neither and gets 401.
        SessionUtil.setSessionAttr("demo-session", "csrf", "demo-csrf");

        // Binds to localhost only.
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        String url = "http://localhost:" + port + "/rest/demo";
        System.out.println("Try:\n  curl '" + url + "/i18n?apps=shop'\n  curl '" + url + "/i18n'\n"
            + "  curl -i -X PUT -H 'Content-Type: application/json' -H 'roarand: demo-csrf'"
            + " -b JSESSIONID=demo-session -d '{\"eventId\":\"hello\"}' " + url + "/events\n"
            + "  curl -i -X PUT -H 'X-Requested-With: XMLHttpRequest' -d '{}' " + url + "/events   (401)");
        server.join();
    }
}
