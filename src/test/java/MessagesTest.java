/*
 * Checks the translated message bundles against the keys the code uses. keys() scans each Java
 * source under src/main/java for getMessage calls with a string literal and collects those keys.
 * Each listed language must load a bundle that names itself under _language and gives a non-empty
 * text for every key. Any other language, and also English or null, must leave AppConfig.bundle
 * null, so that getMessage falls back to its English texts. The bundle is cleared after each test
 * because it lives in a static field.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The message bundles of the languages and the English texts of ResourceStrings.
 */
class MessagesTest {

  /** Every key the sources pass to getMessage as a literal. */
  private static Set<String> keys() throws IOException {
    final Set<String> keys = new TreeSet<>();
    // Only calls with a single literal argument match; a key built at run time or passed in a
    // variable is not collected.
    final Pattern call = Pattern.compile("getMessage\\(\"([^\"]*)\"\\)");
    try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
      for (final Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
        final Matcher m = call.matcher(Files.readString(file));
        while (m.find())
          keys.add(m.group(1));
      }
    }
    // Guards against a scan that finds nothing, for example when the tests run from another
    // working directory, since the loops below would then pass without checking anything.
    assertTrue(keys.contains("pAbout") && keys.contains("MODE_ORBIT"), keys.toString());
    return keys;
  }

  @AfterEach
  void resetLanguage() {
    AppConfig.bundle = null;
  }

  @Test
  void eachLanguageBundleAnswersEveryKey() throws IOException {
    for (final String language : new String[] {"de", "fr", "pt", "ru"}) {
      AppConfig.setLanguage(language);
      assertNotNull(AppConfig.bundle, language);
      assertEquals(language, AppConfig.bundle.getString("_language"));
      for (final String key : keys())
        assertFalse(AppConfig.bundle.getString(key).isEmpty(), language + " " + key);
    }
    AppConfig.setLanguage("de");
    assertEquals("Über", AppConfig.getMessage("pAbout"));
  }

  @Test
  void otherLanguagesFallBackToEnglish() throws IOException {
    for (final String language : new String[] {"xx", "en", null}) {
      // French is loaded first, so each later value must replace a bundle that is already set, not
      // just find none.
      AppConfig.setLanguage("fr");
      AppConfig.setLanguage(language);
      assertNull(AppConfig.bundle, language);
      for (final String key : keys())
        assertFalse(AppConfig.getMessage(key).isEmpty(), key);
    }
    assertEquals("About", AppConfig.getMessage("pAbout"));
    assertEquals("Orbit", AppConfig.getMessage("MODE_ORBIT"));
    assertEquals("Error", AppConfig.getMessage("cError"));
  }
}
