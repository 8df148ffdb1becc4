/*
 * Parses the aapt-generated R.java and the committed R.java line by line into maps from
 * "class.name" to int value. It then fails, listing each name the generated file has whose value
 * is missing from the committed file or differs from it. Names found only in the committed file
 * are not checked.
 */
package com.android.aqq;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The R.java that aapt writes from res/ (generate-resources, into target/android/gen) must give
 * every name it makes the same value as the committed src R.java, which the code compiles against.
 */
public class RJavaTest {
	/**
	 * CLASS catches a nested class header and FIELD a single int constant in hex. Array constants
	 * such as int[] don't match FIELD and are skipped.
	 */
	private static final Pattern CLASS = Pattern.compile("static final class (\\w+)");
	private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");

	/** Maps "class.name" to its value, e.g. "string.app_name" to 0x7f090000. */
	private static Map<String, Integer> parse(Path file) throws IOException {
		Map<String, Integer> values = new LinkedHashMap<String, Integer>();
		// cls holds the class header seen most recently, and every later field is keyed under it.
		String cls = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			Matcher c = CLASS.matcher(line);
			if (c.find()) {
				cls = c.group(1);
				continue;
			}
			Matcher f = FIELD.matcher(line);
			if (f.find()) {
				// parseUnsignedInt on the digits after 0x takes the full 32-bit range. For
				// example, 0x7f090000 gives 2131296256, and values above 0x7fffffff come out as
				// negative ints instead of throwing.
				values.put(cls + "." + f.group(1), Integer.parseUnsignedInt(f.group(2).substring(2), 16));
			}
		}
		return values;
	}

	@Test
	public void aaptRMatchesSourceR() throws IOException {
		Path gen = Paths.get("target/android/gen/com/android/aqq/R.java");
		Path src = Paths.get("src/main/java/com/android/aqq/R.java");
		// Fails early when the generated file is absent, instead of comparing an empty map.
		assertTrue("aapt wrote no " + gen + " (generate-resources not run?)", Files.isRegularFile(gen));
		Map<String, Integer> made = parse(gen);
		Map<String, Integer> committed = parse(src);
		assertTrue("no resources parsed from " + gen, !made.isEmpty());
		List<String> bad = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : made.entrySet()) {
			Integer want = committed.get(e.getKey());
			// want is null for a name the committed file lacks; equals then returns false, so that
			// name is reported as missing.
			if (!e.getValue().equals(want)) {
				bad.add(String.format("R.%s: aapt 0x%08x, src %s", e.getKey(), e.getValue(),
						want == null ? "missing" : String.format("0x%08x", want)));
			}
		}
		if (!bad.isEmpty()) {
			fail(bad.size() + " aapt R names differ from src R.java (pin them in res/values/public.xml):\n  "
					+ String.join("\n  ", bad));
		}
	}
}
