// A small replacement, written for this project, of the outside library arcommon.
package arcommon.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stores objects field by field as XML with XStream. Transient fields are not stored, and no
 * constructor is needed to load a class.
 */
public class XmlUtil {

	public static void objectToXmlFile(String fileName, Object object) {
		try (Writer writer = Files.newBufferedWriter(new File(fileName).toPath(), StandardCharsets.UTF_8)) {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			createXStream().toXML(object, writer);
		} catch (IOException e) {
			throw new RuntimeException("Can't write \"" + fileName + "\"", e);
		}
	}

	public static Object xmlFileToObject(String fileName) {
		try (Reader reader = Files.newBufferedReader(new File(fileName).toPath(), StandardCharsets.UTF_8)) {
			return createXStream().fromXML(reader);
		} catch (IOException e) {
			throw new RuntimeException("Can't read \"" + fileName + "\"", e);
		}
	}

	private static XStream createXStream() {
		XStream xStream = new XStream();
		// The files are the user's own local project and settings files, so every type may be
		// loaded from them.
		xStream.addPermission(AnyTypePermission.ANY);
		return xStream;
	}
}
