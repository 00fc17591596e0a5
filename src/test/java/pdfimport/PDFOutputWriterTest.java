/*
 * Drives PDFOutputWriter in two ways: through main with a full argument list, or through a writer
 * built on a non-.pdf file so that it stops before the device check. The rating tests write a
 * small text report holding the lines the parser looks for and load it with
 * setImportedPdfCardioValues. They then call the private pdfAuswerten by reflection, read back the
 * XML and pull each mark out with a regex. Other tests cover the refusal and error XML, the
 * rendered tachogram PNG, the path checks and date expiry, using a sample report under stubs.
 */
package pdfimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class PDFOutputWriterTest {

    /**
     * The sample report is a relative path, so tests that use it need the project root as the
     * working directory.
     */
    private static final File REPORT = new File("stubs/kardio_Stresstyp.pdf");

    /**
     * The folder is fresh for each test, so XML and PNG output never carries over; xml() and png()
     * only name files in it and do not create them.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File xml() {
        return new File(tmp.getRoot(), "kardio.xml");
    }

    private File png() {
        return new File(tmp.getRoot(), "tacho.png");
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the text compares with the XML's declared encoding
     * byte for byte.
     */
    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private void runMain(File pdf, File xml, String signature) throws Exception {
        // Argument order is three person values, then the PDF, XML and PNG paths, then the
        // signature path.
        PDFOutputWriter.main(new String[] {"Max Muster", "male", "no", pdf.getPath(), xml.getPath(), png().getPath(), signature});
    }

    // The constructor returns before the device check for a file not ending in .pdf, with the
    // XML and PNG paths and the trained flag already set.
    private PDFOutputWriter behindDeviceCheck(boolean trained) throws Exception {
        // The PNG path is passed before the XML path, and the remaining values are left empty or
        // zero because the rating tests fill them from the report.
        return new PDFOutputWriter(new File("report.txt"), "", "", "", "male", trained, 0, 0, 0, 0, 0, false, "", 25, "", "", "", "", "", png().getPath(), xml().getPath(), "");
    }

    private void invoke(PDFOutputWriter writer, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod finds private methods but needs the exact parameter types, and
        // setAccessible lifts the access check so a private step can run on its own. Exceptions
        // thrown inside arrive wrapped in InvocationTargetException.
        Method method = PDFOutputWriter.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(writer, args);
    }

    private String rate(boolean trained, double lf, double hf, double vhf, double balance, double pulse, double hrvCV) throws Exception {
        File report = tmp.newFile();
        // The report holds the anchor "350 -69 Td", then LF, a positioning line, HF, VHF, two
        // percent lines, balance, a journal number with characters needing escape, the device
        // line, the recording time, pulse and HRV CV. Doubles print through toString, so 200
        // becomes 200.0.
        Files.write(report.toPath(), Arrays.asList("350 -69 Td", "(" + lf + " ms)Tj", "0 -14 Td", "(" + hf + " ms)Tj",
                "(" + vhf + " ms)Tj", "(50 %)Tj", "(50 %)Tj", "(" + balance + ")Tj", "(17/26 <A&B>)Tj", "(HRV 100 v2.1)'",
                "(16.12.2026 09:45)'", "(" + pulse + " 1/min)Tj", "(" + hrvCV + " %)Tj"));
        PDFOutputWriter writer = behindDeviceCheck(trained);
        // An empty string means the values were read without error.
        assertEquals("", writer.setImportedPdfCardioValues(report));
        invoke(writer, "pdfAuswerten", new Class<?>[0]);
        return read(xml());
    }

    private String code(String xml, String element) {
        // The wert child is optional because elements such as stress_dauerhaft hold only
        // bewertung. find takes the first match, and a failed match reports the whole XML.
        Matcher m = Pattern.compile("<" + element + ">(<wert>[^<]*</wert>)?<bewertung>([^<]*)</bewertung>").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(2);
    }

    @Test
    public void unknownDeviceWritesRefusalWithZeroedValuesAndNoImage() throws Exception {
        // The signature path points to no file, so main takes the refusal branch.
        runMain(REPORT, xml(), new File(tmp.getRoot(), "none.sig").getPath());

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml());
        assertEquals("Gerätetyp wird nicht unterstützt oder Signaturdatei wurde nicht gefunden!",
                document.getElementsByTagName("WICHTIGER_HINWEIS").item(0).getTextContent());
        String xml = read(xml());
        // Refused output keeps the element layout but writes 0 for journal and time and 0.0 for
        // pulse, with mark 66xx.
        assertTrue(xml, xml.contains("<journalNr>0</journalNr><aufnahmeZeit>0</aufnahmeZeit><herz_frequenz><wert>0.0</wert><bewertung>66xx</bewertung>"));
        assertEquals("0", code(xml, "vhf"));
        assertEquals("0", code(xml, "gesamturteil"));
        // No tachogram image is rendered on refusal.
        assertFalse(png().exists());
    }

    @Test
    public void ratesTheReport() throws Exception {
        PDFOutputWriter writer = behindDeviceCheck(false);
        assertEquals("", writer.setImportedPdfCardioValues(REPORT));
        assertEquals("HRV100", writer.deviceID);
        invoke(writer, "pdfAuswerten", new Class<?>[0]);

        // The whole document is compared exactly, so element order, number formatting and the
        // absence of whitespace between tags are all fixed.
        assertEquals("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><cluemed><journalNr>117/2026</journalNr>"
                + "<aufnahmeZeit>16.12.2026 09:45</aufnahmeZeit><herz_frequenz><wert>72.0</wert><bewertung>2</bewertung></herz_frequenz>"
                + "<vhf><wert>45.3</wert><bewertung>1</bewertung></vhf><hrv_cv><wert>4.8</wert><bewertung>3</bewertung></hrv_cv>"
                + "<balance><wert>1.27</wert><bewertung>2</bewertung></balance><stress_dauerhaft><bewertung>3</bewertung></stress_dauerhaft>"
                + "<gesamturteil><bewertung>1</bewertung></gesamturteil></cluemed>", read(xml()));
    }

    @Test
    public void rendersTheTachogram() throws Exception {
        PDFOutputWriter writer = behindDeviceCheck(false);
        // Draws page 1 of the sample report into the PNG path set by the constructor.
        invoke(writer, "printPdfTachogrammImage", new Class<?>[] {File.class, int.class}, REPORT, 1);

        BufferedImage image = ImageIO.read(png());
        assertEquals(1020, image.getWidth());
        assertEquals(407, image.getHeight());
        int curve = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                // Counts pixels whose blue channel is above 200 while red stays below 100; more
                // than 500 such pixels shows that a curve of some length was drawn.
                if ((rgb & 0xFF) > 200 && (rgb >> 16 & 0xFF) < 100) {
                    curve++;
                }
            }
        }
        assertTrue("curve pixels: " + curve, curve > 500);
    }

    @Test
    public void damagedReportWritesErrorCodes() throws Exception {
        File broken = tmp.newFile("broken.pdf");
        // The file has only a header and one value line with no anchor line.
        Files.write(broken.toPath(), Arrays.asList("%PDF-1.4", "(12 ms)Tj"));
        runMain(broken, xml(), "");

        String xml = read(xml());
        assertTrue(xml, xml.contains("<WICHTIGER_HINWEIS>PDF fehlerhaft!</WICHTIGER_HINWEIS>"));
        // Error output uses 99xx for pulse and plain 99 for the other marks.
        assertEquals("99xx", code(xml, "herz_frequenz"));
        assertEquals("99", code(xml, "balance"));
        assertEquals("99", code(xml, "gesamturteil"));

        // A report that ends after the anchor fails while reading, before any value is parsed.
        Files.write(broken.toPath(), Arrays.asList("%PDF-1.4", "350 -69 Td", "(12 ms)Tj"));
        // Writes to the same XML path again, replacing the earlier output.
        runMain(broken, xml(), "");
        assertEquals("99xx", code(read(xml()), "herz_frequenz"));
    }

    @Test
    public void fileNotEndingInPdfWritesNoXml() throws Exception {
        runMain(tmp.newFile("report.txt"), xml(), "");
        // The .pdf check runs before any XML is written.
        assertFalse(xml().exists());
    }

    @Test
    public void xmlPathNotEndingInXmlWritesNothing() throws Exception {
        File out = new File(tmp.getRoot(), "kardio.txt");
        // The XML path is refused for its ending even with a valid sample report.
        runMain(REPORT, out, "");
        assertFalse(out.exists());
    }

    @Test
    public void dateExpiresFromMidnightOfThatDay() throws Exception {
        PDFOutputWriter writer = behindDeviceCheck(false);
        LocalDate today = LocalDate.now();
        LocalDate tomorrow = today.plusDays(1);
        // A date equal to today already counts as expired while tomorrow does not, so expiry
        // starts at midnight at the start of the given day.
        assertTrue(writer.isDateExpired(today.getYear(), today.getMonthValue(), today.getDayOfMonth()));
        assertFalse(writer.isDateExpired(tomorrow.getYear(), tomorrow.getMonthValue(), tomorrow.getDayOfMonth()));
    }

    @Test
    public void pulseBands() throws Exception {
        // 59.9 gives 1 and 60 gives 2, so 60 is the lower edge of band 2; 80 and 96 fall in bands
        // 3 and 4.
        assertEquals("1", code(rate(false, 200, 100, 40, 1, 59.9, 4.8), "herz_frequenz"));
        assertEquals("2", code(rate(false, 200, 100, 40, 1, 60, 4.8), "herz_frequenz"));
        assertEquals("3", code(rate(false, 200, 100, 40, 1, 80, 4.8), "herz_frequenz"));
        assertEquals("4", code(rate(false, 200, 100, 40, 1, 96, 4.8), "herz_frequenz"));
    }

    @Test
    public void vhfBandsAndDysrhythmiaFlag() throws Exception {
        // 49.9 and 50 lie on either side of the edge between VHF bands 1 and 2.
        assertEquals("1", code(rate(false, 400, 200, 49.9, 1, 70, 4.8), "vhf"));
        assertEquals("2", code(rate(false, 400, 200, 50, 1, 70, 4.8), "vhf"));

        // 79.9 and 80 lie on either side of the edge between bands 3 and 4, which is also where
        // the rhythmusstoerung flag starts.
        String xml = rate(false, 400, 200, 79.9, 1, 70, 4.8);
        assertEquals("3", code(xml, "vhf"));
        assertEquals("3", code(xml, "stress_dauerhaft"));
        assertFalse(xml.contains("<rhythmusstoerung/>"));

        // With the flag the stress code of the LF+HF band (600: "4") is kept, not averaged.
        xml = rate(false, 400, 200, 80, 1, 70, 4.8);
        assertEquals("4", code(xml, "vhf"));
        assertEquals("4", code(xml, "stress_dauerhaft"));
        // The flag is an empty element written last.
        assertTrue(xml.endsWith("<rhythmusstoerung/></cluemed>"));

        xml = rate(false, 400, 200, 200, 1, 70, 4.8);
        assertEquals("5", code(xml, "vhf"));
        assertTrue(xml.contains("<rhythmusstoerung/>"));
    }

    @Test
    public void hrvCvTrainedAgainstUntrained() throws Exception {
        // The trained flag changes the HRV CV scale: 2.0 gives 1 trained but 9 untrained, 3.0
        // gives 2 against 3, and 20 gives 7 against 6.
        assertEquals("1", code(rate(true, 200, 100, 40, 1, 70, 2.0), "hrv_cv"));
        assertEquals("9", code(rate(false, 200, 100, 40, 1, 70, 2.0), "hrv_cv"));
        assertEquals("2", code(rate(true, 200, 100, 40, 1, 70, 3.0), "hrv_cv"));
        assertEquals("3", code(rate(false, 200, 100, 40, 1, 70, 3.0), "hrv_cv"));
        assertEquals("7", code(rate(true, 200, 100, 40, 1, 70, 20), "hrv_cv"));
        assertEquals("6", code(rate(false, 200, 100, 40, 1, 70, 20), "hrv_cv"));
    }

    @Test
    public void stressBranchesOnBalanceAndLfHfSum() throws Exception {
        // vhf 80 sets the dysrhythmia flag, so the code of each branch is written unaveraged.
        double[][] balanceLfHfCode = {
            {0.2, 50, 50, 1}, {9, 50, 50, 1}, {1, 3000, 1000, 1}, {1, -1500, 1000, 2},
            {1, 200, 100, 3}, {1, 400, 200, 4}, {1, 600, 400, 5}, {7, 600, 400, 5},
        };
        // Each row holds balance, LF, HF and the expected code. Balance 0.2 or 9 gives 1 whatever
        // LF+HF is; otherwise the sum decides: 4000 gives 1, -500 gives 2, 300 gives 3, 600 gives
        // 4 and 1000 gives 5, also with balance 7.
        for (double[] c : balanceLfHfCode) {
            String xml = rate(false, c[1], c[2], 80, c[0], 70, 4.8);
            assertEquals(Arrays.toString(c), String.valueOf((int) c[3]), code(xml, "stress_dauerhaft"));
        }
        // Without the flag the mark is averaged with the HRV CV mark: (7 + 7) / 2 gives "1".
        assertEquals("1", code(rate(false, 50, 50, 40, 0.2, 70, 1.0), "stress_dauerhaft"));
    }

    @Test
    public void balanceBands() throws Exception {
        // 10.0 gives 4 and 10.1 gives 5, so these two values sit either side of the top balance
        // boundary.
        assertEquals("1", code(rate(false, 200, 100, 40, 0.2, 70, 4.8), "balance"));
        assertEquals("2", code(rate(false, 200, 100, 40, 5.0, 70, 4.8), "balance"));
        assertEquals("3", code(rate(false, 200, 100, 40, 8.0, 70, 4.8), "balance"));
        assertEquals("4", code(rate(false, 200, 100, 40, 10.0, 70, 4.8), "balance"));
        assertEquals("5", code(rate(false, 200, 100, 40, 10.1, 70, 4.8), "balance"));
    }

    @Test
    public void overallResultAndEscapedJournalNumber() throws Exception {
        String xml = rate(false, 200, 100, 40, 1, 70, 4.8);
        assertEquals("1", code(xml, "gesamturteil"));
        // The journal number is XML-escaped, so <, & and > become entities.
        assertTrue(xml, xml.contains("<journalNr>17/26 &lt;A&amp;B&gt;</journalNr><aufnahmeZeit>16.12.2026 09:45</aufnahmeZeit>"));

        // Raising pulse to 100 moves the overall mark from 1 to 2, and the later rows raise VHF
        // and HRV CV and lower LF+HF and balance to reach 5.
        assertEquals("2", code(rate(false, 200, 100, 40, 1, 100, 4.8), "gesamturteil"));
        assertEquals("3", code(rate(false, 200, 100, 60, 1, 100, 4.8), "gesamturteil"));
        assertEquals("4", code(rate(false, 200, 100, 75, 1, 100, 8), "gesamturteil"));
        assertEquals("5", code(rate(false, 50, 50, 250, 0.2, 100, 1.0), "gesamturteil"));
    }
}
