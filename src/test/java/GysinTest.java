/*
 * Tests the Processing sketch Gysin by feeding it WAV sounds that the tests generate themselves.
 * One shared sketch is started once, with noLoop, in a temporary sketch folder holding two minutes
 * of silence and a three-line lyrics file. The tests then play sounds through Minim and force
 * single draw() calls with dessine, polling the sketch fields that change. One test runs the
 * sketch in a separate JVM instead and checks that it exits cleanly. All other tests share one
 * sketch, so waits keep sounds from one test out of the next.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleUnaryOperator;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ddf.minim.AudioPlayer;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

import static org.junit.jupiter.api.Assertions.*;

// Les sons sont générés ici; la carte son et l'écran sont ceux de stubs/with-devices.
class GysinTest {

  @TempDir static Path dossier;
  static Gysin sketch;

  // écrit un son mono 16 bits à 44100 Hz
  static String son(Path fichier, double secondes, DoubleUnaryOperator signal) throws Exception {
    // One sample per 1/44100 s, so 6 seconds gives 264600 samples and a buffer of 529200 bytes.
    int n = (int) (secondes * 44100);
    ByteBuffer octets = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
    // Scaling by 20000 keeps the sum in the coups signal, whose peak is 1 + 0.25 = 1.25, at 25000,
    // inside the short range.
    for (int i = 0; i < n; i++) octets.putShort((short) (signal.applyAsDouble(i / 44100.0) * 20000));
    // Signed and not big-endian, which matches the little-endian buffer above.
    AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
    Files.createDirectories(fichier.getParent());
    // The frame count is n because a mono 16-bit frame is exactly one sample.
    AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(octets.array()), format, n), AudioFileFormat.Type.WAVE, fichier.toFile());
    return fichier.toString();
  }

  static AudioPlayer joue(String fichier) {
    AudioPlayer joueur = sketch.minim.loadFile(fichier, 2048);
    joueur.play();
    return joueur;
  }

  // un draw() de plus, sur le fil du sketch
  static void dessine() throws Exception {
    // Under noLoop, frameCount only moves when redraw runs a draw, so waiting for it to change
    // means exactly one draw() has finished.
    int f = sketch.frameCount;
    sketch.redraw();
    while (sketch.frameCount == f) Thread.sleep(5);
  }

  @BeforeAll
  static void demarre() throws Exception {
    Path d = dossier.resolve("sketch");
    son(d.resolve("data/gysin.wav"), 120, t -> 0);
    Files.write(d.resolve("data/paroles.txt"), "un\ndeux\ntrois\n".getBytes());
    sketch = new Gysin() {
      // noLoop comes after super.setup so that the sketch's own setup still runs in full. The
      // empty exitActual keeps exit() in arrete from ending the test JVM.
      public void setup() { super.setup(); noLoop(); } // draw() seulement sur demande
      public void exitActual() {}
    };
    // The sketch path points data/ at the temporary folder. The loop below waits for two frames so
    // that setup and the first draw are done.
    PApplet.runSketch(new String[] {"--sketch-path=" + d, "Gysin"}, sketch);
    while (sketch.frameCount < 2) Thread.sleep(10);
  }

  @AfterAll
  static void arrete() {
    sketch.stop();
    sketch.exit();
  }

  @Test
  void demarreJoueEtSeTermine() throws Exception {
    Path d = dossier.resolve("seul");
    son(d.resolve("data/gysin.wav"), 20, t -> Math.sin(2 * Math.PI * 440 * t) / 2);
    Files.write(d.resolve("data/paroles.txt"), "un\ndeux\n".getBytes());
    // The child JVM reuses the test classpath and runs in folder d, with a 20-second tone and two
    // lyric lines.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Gysin")
        .directory(d.toFile()).redirectErrorStream(true).start();
    ByteArrayOutputStream sortie = new ByteArrayOutputStream();
    // Draining the merged output stops the child from blocking on a full pipe and keeps the text
    // for the failure messages.
    Thread lecteur = new Thread(() -> { try { p.getInputStream().transferTo(sortie); } catch (Exception e) {} });
    lecteur.start();
    assertTrue(p.waitFor(90, TimeUnit.SECONDS), "le sketch ne s'arrête pas");
    lecteur.join();
    assertEquals(0, p.exitValue(), sortie.toString());
    assertFalse(sortie.toString().contains("Exception"), sortie.toString());
  }

  @Test
  void noteEtSilence() throws Exception {
    Thread.sleep(1000); // les sons des autres tests s'éteignent
    sketch.findNote();
    assertEquals(22049f, sketch.frequency);
    dessine();
    assertEquals(15f, sketch.maxFreq);

    AudioPlayer la = joue(son(dossier.resolve("la.wav"), 6, t -> Math.sin(2 * Math.PI * 440 * t) / 2));
    try {
      long fin = System.currentTimeMillis() + 5000; // la ligne d'entrée a parfois plus d'une seconde de retard
      // Polls until the detected note is within one bin, 44100/2048 ≈ 21.5 Hz, of 440, or until
      // five seconds have passed.
      do { Thread.sleep(50); sketch.findNote(); } while (Math.abs(sketch.frequency - 440) > 44100f / 2048 && System.currentTimeMillis() < fin);
      assertEquals(440f, sketch.frequency, 44100f / 2048);
    } finally {
      la.close();
    }
  }

  @Test
  void battements() throws Exception {
    // des coups à 60 Hz sur un son aigu continu (10 kHz, dernière bande lue pour le tempo)
    AudioPlayer coups = joue(son(dossier.resolve("coups.wav"), 8, t -> (t % 0.5 < 0.08 ? Math.sin(2 * Math.PI * 60 * t) : 0) + Math.sin(2 * Math.PI * 10000 * t) / 4));
    try {
      long fin = System.currentTimeMillis() + 5000;
      while (!sketch.beatF.isKick() && System.currentTimeMillis() < fin) Thread.sleep(1);
      assertTrue(sketch.beatF.isKick());
      Thread.sleep(200);
      fin = System.currentTimeMillis() + 3000; // le tempo suit les coups des basses
      do dessine(); while (!sketch.tempo && System.currentTimeMillis() < fin);
      assertTrue(sketch.tempo);
    } finally {
      coups.close();
    }
  }

  @Test
  void paroles() throws Exception {
    sketch.premiere = true;
    sketch.start = sketch.millis();
    dessine();
    assertEquals(0, sketch.nre);
    // Moving start back by more than delai makes the next draw advance to the following line.
    sketch.start = sketch.millis() - sketch.delai - 1;
    dessine();
    assertEquals(1, sketch.nre);
    // While changeTexte is set, the same expired delay does not advance the line.
    sketch.changeTexte = true;
    sketch.start = sketch.millis() - sketch.delai - 1;
    dessine();
    assertEquals(1, sketch.nre);
    sketch.changeTexte = false;
    // Set to the last of the three lines, nre goes back to 0 on the next draw.
    sketch.nre = 2;
    dessine();
    assertEquals(0, sketch.nre);
  }

  @Test
  void courbe() {
    Gysin g = new Gysin();
    assertEquals(88.7f, g.renvoieCourbe(30, 15), 0.05f);
    // renvoieCourbe also stores its result in Y.
    assertEquals(88.7f, g.Y, 0.05f);
    assertEquals(0f, g.renvoieCourbe(10, 15));
  }

  @Test
  void clicAfficheLeTemps() {
    PrintStream console = System.out;
    ByteArrayOutputStream sortie = new ByteArrayOutputStream();
    int avant = sketch.millis();
    // Output is captured with autoflush, and the original stream is put back in finally even if
    // the event throws.
    System.setOut(new PrintStream(sortie, true));
    try {
      sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, 10, 10, PConstants.LEFT, 1));
    } finally {
      System.setOut(console);
    }
    // The printed value must be a millis() reading taken during the click.
    int ms = Integer.parseInt(sortie.toString().trim());
    assertTrue(avant <= ms && ms <= sketch.millis());
  }
}
