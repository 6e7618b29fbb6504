// Stand-in for a host behaviour, not the app's: on Android, URLConnection.getContent() of an image
// answers the image's InputStream, as GetAvatarTask expects; the JDK answers an AWT image source.
// Test class path only.
package standin;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public class ImageContent {

	public static synchronized void install() {
		try {
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadyInstalled) {
			// one factory a JVM: an earlier test or class loader has set it
		}
	}
}
