import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Android part of the build, run by Maven before compiling: unpacks the AARs that
 * maven-dependency-plugin copied into target/aar, puts their classes on the class paths, and runs
 * Debian's aapt over the app's and the AARs' resources, which gives R for every package and
 * target/resources.ap_ for Robolectric.
 * Usage: java build/AndroidPackage.java BASEDIR FRAMEWORK_RES_APK
 */
public class AndroidPackage {

	/**
	 * Set once in main; every other path in the build hangs off these two.
	 */
	static Path base, target;
	/** attrs with enum or flag values already defined: aapt refuses a second definition */
	static Set<String> definedAttrs = new HashSet<>();

	public static void main(String[] args) throws Exception {
		base = Path.of(args[0]);
		target = base.resolve("target");
		Files.createDirectories(target.resolve("tmp"));
		// File names of the main AARs; a test AAR with the same name was already unpacked into
		// classes and is skipped.
		Set<String> mainAars = new HashSet<>();
		List<String> resDirs = new ArrayList<>();
		List<String> packages = new ArrayList<>();
		// Sorted order matters: the first AAR to define an enum or flag attr keeps that
		// definition.
		for (File aar : list(target.resolve("aar/main"))) {
			mainAars.add(aar.getName());
			Path dir = unpack(aar, target.resolve("classes"));
			Path res = dir.resolve("res");
			if (Files.isDirectory(res)) {
				// Only AARs with a res folder get an -S entry, pointing at the rewritten copy
				// under aar/res.
				resDirs.add(rewriteRes(res, target.resolve("aar/res/" + dir.getFileName())).toString());
			}
			// Each AAR package gets its own R; a package is listed only once.
			Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
			if (m.find() && !packages.contains(m.group(1))) {
				packages.add(m.group(1));
			}
		}
		// AARs only the tests use (androidx.test's monitor, espresso's idling resource)
		for (File aar : list(target.resolve("aar/test"))) {
			if (!mainAars.contains(aar.getName())) {
				unpack(aar, target.resolve("test-classes"));
			}
		}

		Path rDir = target.resolve("generated-sources/r");
		Files.createDirectories(rDir);
		// -m writes R into package folders below -J; --auto-add-overlay lets the AAR folders add
		// resources the app's res lacks.
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", base.resolve("src/main/AndroidManifest.xml").toString(),
				"-S", base.resolve("src/main/res").toString()));
		for (String res : resDirs) {
			cmd.add("-S");
			cmd.add(res);
		}
		// --extra-packages takes the AAR packages joined by ':' and gives each a copy of R with
		// the same ids.
		cmd.addAll(List.of("-I", args[1], "-J", rDir.toString(), "--extra-packages", String.join(":", packages),
				"-A", base.resolve("src/main/assets").toString(), "-F", target.resolve("resources.ap_").toString()));
		Process aapt = new ProcessBuilder(cmd).inheritIO().start();
		// A non-zero exit throws, so the Maven build stops here instead of compiling on.
		if (aapt.waitFor() != 0) {
			throw new IllegalStateException("aapt failed");
		}

		// Robolectric finds the manifest and the resources through this file on the test class path
		Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
		Files.createDirectories(config.getParent());
		Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
				+ "\nandroid_resource_apk=" + target.resolve("resources.ap_")
				+ "\nandroid_custom_package=com.evsavo.project\n");
	}

	static List<File> list(Path dir) {
		// listFiles gives null for a missing folder; that becomes an empty list, so a build
		// without AARs still runs.
		File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".aar"));
		List<File> list = new ArrayList<>(files == null ? List.of() : List.of(files));
		// Natural File order, so the AAR order, and with it the first-defined attr, is the same on
		// every build.
		list.sort(null);
		return list;
	}

	/** Unzips the AAR once, and its classes.jar into classes on every build */
	static Path unpack(File aar, Path classes) throws IOException {
		// Named after the AAR file without its extension and kept between builds.
		Path dir = target.resolve("aar/unpacked/" + aar.getName().replace(".aar", ""));
		if (!Files.isDirectory(dir)) {
			// unzip closes this stream through its ZipInputStream.
			unzip(Files.newInputStream(aar.toPath()), dir);
		}
		Path jar = dir.resolve("classes.jar");
		if (Files.exists(jar)) {
			unzip(Files.newInputStream(jar), classes);
		}
		return dir;
	}

	static void unzip(InputStream in, Path to) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				// Entries whose normalized path leaves the target are skipped, as are directory
				// entries; their folders come from createDirectories.
				Path out = to.resolve(e.getName()).normalize();
				if (e.isDirectory() || !out.startsWith(to)) {
					continue;
				}
				Files.createDirectories(out.getParent());
				// REPLACE_EXISTING because classes.jar is unzipped over the last build's classes.
				Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Copies an AAR's res, rewritten for aapt v1: a second enum or flag attr is dropped (or, in a
	 * declare-styleable, reduced to a reference), and id tags become items of type id.
	 */
	static Path rewriteRes(Path res, Path copy) throws Exception {
		try (Stream<Path> files = Files.walk(res)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Files.walk yields res itself first, then each folder before its contents, so
				// out's folder exists when a file is written.
				Path out = copy.resolve(res.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(out);
				} else if (file.getParent().getFileName().toString().startsWith("values") && file.toString().endsWith(".xml")) {
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
					rewriteValues(doc.getDocumentElement(), true);
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out.toFile()));
				} else {
					Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return copy;
	}

	static void rewriteValues(Element parent, boolean topLevel) {
		NodeList children = parent.getChildNodes();
		// Backwards, because removeChild and replaceChild change the live NodeList; indexes below
		// i stay valid.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element e = (Element) children.item(i);
			String name = e.getAttribute("name");
			if (e.getTagName().equals("declare-styleable")) {
				rewriteValues(e, false);
			} else if (e.getTagName().equals("id")) {
				Element item = parent.getOwnerDocument().createElement("item");
				item.setAttribute("type", "id");
				item.setAttribute("name", name);
				parent.replaceChild(item, e);
			} else if (e.getTagName().equals("attr") && e.getElementsByTagName("*").getLength() > 0
					&& !definedAttrs.add(name)) {
				// Inside a declare-styleable the attr must stay listed, so it becomes a bare
				// reference to the first definition.
				if (topLevel) {
					parent.removeChild(e);
				} else {
					Element ref = parent.getOwnerDocument().createElement("attr");
					ref.setAttribute("name", name);
					parent.replaceChild(ref, e);
				}
			}
		}
	}
}
