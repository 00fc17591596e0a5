/*
 * Reads a heart-rate-variability PDF as plain text lines and pulls out LF, HF, VHF, balance,
 * pulse, HRV-CV, a journal number, a device ID and a recording time. It then scores these into
 * marks and text numbers and writes them to a small XML file. The constructor runs the steps in a
 * fixed order: convert the name, check the extension, extract the values with
 * setImportedPdfCardioValues, verify the device through HelperClass, render part of page one to
 * PNG, then call pdfAuswerten, which computes marks and calls writeCardioDataXml. All extracted
 * values sit in instance fields that these steps share, so extraction must finish before scoring.
 * If extraction or device verification fails, the XML is written with a status code in the pulse
 * rating slot ("99xx" or "66xx") and processing stops.
 */
package pdfimport;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Each instance handles one PDF, all inside its constructor. Extraction fills the fields below;
 * scoring and XML output then read them.
 */
public class PDFOutputWriter {

    /**
     * Measured values parsed from the PDF. They stay 0 until setImportedPdfCardioValues assigns
     * them, and pdfAuswerten scores whatever they hold at that point.
     */
    private double pulse = 0;
    private double lf = 0;
    private double hf = 0;
    private double vhf = 0;
    private double hrvCV = 0;
    /**
     * Ratio used by both the stress table and the balance table. It defaults to 0, which falls
     * into the lowest band of both.
     */
    private double balance;
    private String journalNr;
    private String recordDate;
    /**
     * Kept as a double because without dysrhythmia it is averaged with hrvCVMark, e.g. (2+3)*0.5 =
     * 2.5.
     */
    private double stressMark;
    private double endResultMark;
    /**
     * Starts as the caller's flag. pdfAuswerten forces it to true when vhf is 80 or more. When
     * true, stressMark is not averaged and the XML gets a rhythmusstoerung element.
     */
    private boolean isCardiacDysrhythmia;
    private boolean isTrained;
    // Einzelbewertungen: Puls, hrvCV, vhf, Balance
    private int pulseMark;
    private int hrvCVMark;
    private int vhfMark;
    private int balanceMark;
    /**
     * Set by extraction and cut to the text before its first "v". It is then passed to HelperClass
     * for verification.
     */
    protected String deviceID;
    /**
     * Name with umlauts transliterated and spaces turned into underscores, e.g. "Ä b" becomes
     * "Ae_b".
     */
    private String pdfFileName;
    private String tachoImgPath;
    private String xmlExternFilePath;
    FileWriter logWriter;


    /**
     * Runs the whole import during construction. It returns early, leaving the object partly set
     * up, when the suffix is not .pdf/.PDF, when extraction reports an error, or when the device
     * ID is rejected. Only an exception whose message is exactly "Keine PDF-Anwendung" leaves as
     * an IOException; all other exceptions are printed and swallowed.
     */
    public PDFOutputWriter(File externalPDF, String name, String street, String city, String gender, boolean trained, int weight, int size, int systRRDVal, int diastRRDVal, double bodyFat, boolean cardiacDysrhythmia, String muscleStatus,
            int age, String selectedDiseases, String selectedDrugs, String edtCommonHints, String companyLogoPath, String pdfAppPath, String aTachoImgPath, String aXmlExternFilePath, String aSigExternFilePath) throws IOException
    {
        try
        {
            isTrained = trained;
            isCardiacDysrhythmia = cardiacDysrhythmia;
            xmlExternFilePath = aXmlExternFilePath;
            tachoImgPath = aTachoImgPath;

            // Prüfen ob Dateiendung .pdf verwendet
            pdfFileName = konvertiereUmlaute(name);
            pdfFileName = pdfFileName.replace(" ", "_");

            // Only an all-lower or all-upper suffix passes, so ".Pdf" is rejected. In that case no
            // XML is written at all.
            if (externalPDF.getAbsolutePath().endsWith(".pdf") || externalPDF.getAbsolutePath().endsWith(".PDF")) {
                
            } else {
                System.out.println("#### Keine PDF-Datei! ####");
                return;
            }

            //Einlesen relevanter Werte aus dem PDF und aktualisieren von Parametern
            String importError = setImportedPdfCardioValues(externalPDF);
            // An empty error text means all six numeric strings parsed. Otherwise "99xx" flags a
            // faulty PDF, and the XML still shows any numeric fields that were already assigned.
            if(importError.equals("")){
                
            }else{
               System.out.println("#### Keine PDF-Datei! ####");
               writeCardioDataXml("99xx", "99", "99", "99", "99", "99", xmlExternFilePath, "");
               return;
            }
            
            HelperClass helper = new HelperClass();
            // On rejection the "66xx" code makes writeCardioDataXml zero the values before writing
            // them.
            boolean tstVer = helper.isDeviceIDVerificationTrue(deviceID, aSigExternFilePath);
            if(tstVer){
                     
            }else{
               System.out.println("#### Gerätetyp wird nicht unterstützt! ####");
               writeCardioDataXml("66xx", "0", "0", "0", "0", "0", xmlExternFilePath, "");
               return;
            }
            
            // A rendering failure is only printed, so scoring and XML output still run without the
            // image.
            try {
                printPdfTachogrammImage(externalPDF, 1);
            } catch (Exception ex) {
                System.err.println(ex.toString());
            }
            
            // PDF auswerten
            this.pdfAuswerten();

        } catch (FileNotFoundException fnfEx) {
            fnfEx.printStackTrace();
        } catch (Exception e) {
            // The message string acts as a signal: only this exact text is turned into a checked
            // IOException for the caller.
            if ("Keine PDF-Anwendung".equals(e.getMessage())) {
                e.printStackTrace();
                throw new IOException("Keine PDF-Anwendung");
            } else {
                e.printStackTrace();
            }
        }
    }


    /**
     * Maps each value to a mark and a text number, and the text number becomes the XML bewertung.
     * Ranges are checked in order and the first match wins.
     */
    private void pdfAuswerten() throws IOException
    {
        String pulseTextNr = "";
        String balanceTextNr = "";
        String stressTextNr = "";
        String vhfTextNr = "";
        String hrvCVTextNr = "";
        String endResultTextNr = "";
        boolean isDocCheckSuggested = false;

        // Example: pulse 72 gives text 2 and mark 1. Any pulse of 96 or more falls to the last
        // branch with text 4 and mark 7.
        if (pulse < 60) {
            pulseTextNr = "1";
            pulseMark = 2;
        } else if (pulse >= 60 && pulse < 80) {
            pulseTextNr = "2";
            pulseMark = 1;
        } else if (pulse >= 80 && pulse < 96) {
            pulseTextNr = "3";
            pulseMark = 4;
        } else {
            pulseTextNr = "4";
            pulseMark = 7;
        }
        if (pulse < 50) {
        } else if (pulse > 100) {
        }

        // From vhf 80 upward, the dysrhythmia flag is also set. This skips the stress averaging
        // below and adds the rhythm element to the XML. Example: vhf 85 gives mark 7 and text 4.
        if (vhf < 50) { //HRV
            vhfMark = 0;
            vhfTextNr = "1";
        } else if (vhf >= 50 && vhf < 70) {
            vhfMark = 4;
            vhfTextNr = "2";
        } else if (vhf >= 70 && vhf < 80) {
            vhfMark = 5;
            vhfTextNr = "3";
        } else if (vhf >= 80 && vhf < 200) {
            vhfMark = 7;
            vhfTextNr = "4";
            isDocCheckSuggested = true;
            isCardiacDysrhythmia = true;
        } else {
            vhfMark = 10;
            vhfTextNr = "5";
            isDocCheckSuggested = true;
            isCardiacDysrhythmia = true;
        }

        // Trained and untrained use different thresholds but share text numbers 3 to 6, so the
        // text number alone does not reveal which table applied. Example: hrvCV 5.0 gives mark 1
        // and text 3 in both tables.
        if (isTrained) {
            if (hrvCV < 2.1) {
                hrvCVMark = 7;
                hrvCVTextNr = "1";
                isDocCheckSuggested = true;
            } else if (hrvCV >= 2.1 && hrvCV < 3.6) {
                hrvCVMark = 3;
                hrvCVTextNr = "2";
            } else if (hrvCV >= 3.6 && hrvCV < 7.1) {
                hrvCVMark = 1;
                hrvCVTextNr = "3";
            } else if (hrvCV >= 7.1 && hrvCV < 10.1) {
                hrvCVMark = 2;
                hrvCVTextNr = "4";
            } else if (hrvCV >= 10.1 && hrvCV < 15.1) {
                hrvCVMark = 3;
                hrvCVTextNr = "5";
            } else if (hrvCV >= 15.1 && hrvCV < 19.1) {
                hrvCVMark = 7;
                hrvCVTextNr = "6";
                isDocCheckSuggested = true;
            } else {
                hrvCVMark = 7;
                hrvCVTextNr = "7";
                isDocCheckSuggested = true;
            }
        } else { // untrainiert
            // Example: hrvCV 2.5 gives text 9 and mark 3. Values of 15.1 or more give text 6 and
            // mark 7 with a doctor check suggested.
            if (hrvCV < 1.9) {
                hrvCVMark = 7;
                hrvCVTextNr = "8";
                isDocCheckSuggested = true;
            } else if (hrvCV >= 1.9 && hrvCV < 3.0) {
                hrvCVMark = 3;
                hrvCVTextNr = "9";
            } else if (hrvCV >= 3.0 && hrvCV < 6.1) {
                hrvCVMark = 1;
                hrvCVTextNr = "3";
            } else if (hrvCV >= 6.1 && hrvCV < 10.1) {
                hrvCVMark = 3;
                hrvCVTextNr = "4";
            } else if (hrvCV >= 10.1 && hrvCV < 15.1) {
                hrvCVMark = 5;
                hrvCVTextNr = "5";
            } else { // > 15.1
                hrvCVMark = 7;
                hrvCVTextNr = "6";
                isDocCheckSuggested = true;
            }
        }
        if (isCardiacDysrhythmia) {
        } else {
        }

        // LF and HF were stored as absolute values, so the sum is never reduced by a sign. Order
        // matters: balance under 0.3 is checked first, then balance over 8 or a sum of 2001 or
        // more. So balance 4 with sum 2500 gives text 2 and mark 6 instead of a value from the
        // table below.
        double lfHfSum = lf + hf;
        if (balance < 0.3) {
            stressTextNr = "1";
            stressMark = 7;
        } else if (balance > 8 || (lfHfSum >= 2001)) {

            if (lfHfSum > 3500 || (balance > 8)) {
                stressTextNr = "1";
                stressMark = 7;
            } else {
                stressTextNr = "2";
                stressMark = 6;
            }

        } else if (balance >= 0.3 && balance < 6) {
            // Reached only when the sum is below 2001 and balance is at most 8. Example: a sum of
            // 500 gives text 4 and mark 1.
            if (lfHfSum < 200) {
                stressTextNr = "3";
                stressMark = 2;
            } else if (lfHfSum >= 200 && lfHfSum < 451) {
                stressTextNr = "3";
                stressMark = 1;
            } else if (lfHfSum >= 451 && lfHfSum < 700) {
                stressTextNr = "4";
                stressMark = 1;
            } else if (lfHfSum >= 700 && lfHfSum < 901) {
                stressTextNr = "4";
                stressMark = 2;
            } else if (lfHfSum >= 901 && lfHfSum < 2001) {
                stressTextNr = "5";
                stressMark = 3;
            }
        } else {
            // Balance from 6 up to 8 with a sum below 2001 lands here.
            stressTextNr = "5";
            stressMark = 4;
        }

        // Without dysrhythmia, the stress mark becomes the mean with hrvCVMark and the text number
        // is chosen again from that mean. Example: stressMark 6 and hrvCVMark 3 give 4.5, hence
        // text 5. With dysrhythmia the table values above stand unchanged.
        if (!isCardiacDysrhythmia) {
            stressMark = (stressMark + hrvCVMark) * 0.5;
            if (stressMark <= 2.5) {
                stressTextNr = "3";
            } else if (stressMark <= 4.5) {
                stressTextNr = "5";
            } else if (stressMark <= 6.5) {
                stressTextNr = "2";
            } else {
                stressTextNr = "1";
            }
        }

        if (stressMark > 2.5 && stressMark <= 4.5) {
        } else if (stressMark > 4.5) {
        }

        // balance   Sympathikus Para-Sympathikus Stressdauerwert
        if (balance < 0.3) {
            // Independent of the stress table above. Example: balance 6.0 gives text 3 and mark 3,
            // and 0.2 gives text 1 and mark 7.
            balanceTextNr = "1";
            balanceMark = 7;
        } else if (balance < 5.1) {
            balanceTextNr = "2";
            balanceMark = 1;
        } else if (balance < 8.1) {
            balanceTextNr = "3";
            balanceMark = 3;
        } else if (balance < 10.1) {
            balanceTextNr = "4";
            balanceMark = 4;
        } else {
            balanceTextNr = "5";
            balanceMark = 7;
        }
        //Ergebnis: Mittelwert aus Pulswert, vhf, stressmark, hrvCV und balancemark
        endResultMark= (pulseMark + vhfMark + stressMark + hrvCVMark + balanceMark) / 5.0;
        // Example: marks 1, 0, 2.0, 1 and 1 average to 1.0, giving text 1. An average of 2.55
        // gives text 2 because that band ends at 2.6.
        if (endResultMark < 1.5){
            endResultTextNr = "1";
        }else if (endResultMark < 2.6){
            endResultTextNr = "2";
        }else if (endResultMark < 3.6){
            endResultTextNr = "3";
        }else if (endResultMark < 4.6){
            endResultTextNr = "4";
        }else{
            endResultTextNr = "5";
        }

        // Only the text numbers are passed here. The raw values are read from the fields inside
        // writeCardioDataXml.
        writeCardioDataXml(pulseTextNr, hrvCVTextNr, vhfTextNr, stressTextNr, balanceTextNr, endResultTextNr, xmlExternFilePath, "");

    }

    /**
     * Overwrites xmlPath with a single-line ISO-8859-1 XML document. The pulse rating doubles as a
     * status code. "0", "99xx" and "66xx" add a WICHTIGER_HINWEIS element and reset fields before
     * the values are written, so the resets appear in the output. Normal pulse ratings are 1 to 4
     * and never match these codes.
     */
    private void writeCardioDataXml(String pulseResultNr, String hrvCVResultNr, String vhfResultNr, String stressResultNr, String balanceResultNr, String endResultNr, String xmlPath, String imagePath){
        
        // Same case rule as the PDF suffix. Without a matching suffix nothing is written.
        if (xmlPath.endsWith(".xml") || xmlPath.endsWith(".XML")){
        } else{
            System.out.println("#### Keinen gültigen XML-Pfad angegeben! ####");
            return;
        }

        File xmlFile = new File(xmlPath);

        try{
            // The charset overload of FileWriter needs Java 11 or later. The encoding declared in
            // the XML prolog must stay the same as this charset.
            FileWriter fw = new FileWriter(xmlFile, StandardCharsets.ISO_8859_1);

            fw.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
            fw.write("<cluemed>");
            
            if (pulseResultNr.equals("0")){ 
                fw.write("<WICHTIGER_HINWEIS>");
                fw.write("Probezeit der Software (15.06.2011) abgelaufen!");
                fw.write("</WICHTIGER_HINWEIS>");
                journalNr        = "0";
                recordDate       = "0";
                pulse            = 0;
                vhf              = 0;
                hrvCV            = 0;
                balance          = 0;
                isCardiacDysrhythmia = false;
            }else if(pulseResultNr.equals("99xx")){ 
                fw.write("<WICHTIGER_HINWEIS>");
                fw.write("PDF fehlerhaft!");
                fw.write("</WICHTIGER_HINWEIS>");
                journalNr        = "0";
                recordDate       = "0";
            }else if(pulseResultNr.equals("66xx")){ 
                fw.write("<WICHTIGER_HINWEIS>");
                fw.write("Gerätetyp wird nicht unterstützt oder Signaturdatei wurde nicht gefunden!");
                fw.write("</WICHTIGER_HINWEIS>");
                journalNr        = "0";
                recordDate       = "0";
                pulse            = 0;
                vhf              = 0;
                hrvCV            = 0;
                balance          = 0;
                isCardiacDysrhythmia = false;
            }
            
            fw.write("<journalNr>");
            // Only the two text fields taken from the PDF are escaped. Numbers and rating codes
            // are written as they are.
            fw.write(escapeXml(journalNr));
            fw.write("</journalNr>");
            fw.write("<aufnahmeZeit>");
            fw.write(escapeXml(recordDate));
            fw.write("</aufnahmeZeit>");

            // 1. Messwert
            fw.write("<herz_frequenz>");
            fw.write("<wert>");
            // String.valueOf on a double always includes a decimal part, e.g. a pulse of 72 is
            // written as "72.0".
            fw.write(String.valueOf(pulse));
            fw.write("</wert>");
            fw.write("<bewertung>");
            fw.write(pulseResultNr);
            fw.write("</bewertung>");
            fw.write("</herz_frequenz>");
            // 2. Messwert
            fw.write("<vhf>");
            fw.write("<wert>");
            fw.write(String.valueOf(vhf));
            fw.write("</wert>");
            fw.write("<bewertung>");
            fw.write(vhfResultNr);
            fw.write("</bewertung>");
            fw.write("</vhf>");
            //3. Messwert
            fw.write("<hrv_cv>");
            fw.write("<wert>");
            fw.write(String.valueOf(hrvCV));
            fw.write("</wert>");
            fw.write("<bewertung>");
            fw.write(hrvCVResultNr);
            fw.write("</bewertung>");
            fw.write("</hrv_cv>");
            //4. Messwert
            fw.write("<balance>");
            fw.write("<wert>");
            fw.write(String.valueOf(balance));
            fw.write("</wert>");
            fw.write("<bewertung>");
            fw.write(balanceResultNr);
            fw.write("</bewertung>");
            fw.write("</balance>");
            //5. Messwert
            fw.write("<stress_dauerhaft>");
            fw.write("<bewertung>");
            fw.write(stressResultNr);
            fw.write("</bewertung>");
            fw.write("</stress_dauerhaft>");
            //Ergebnis
            fw.write("<gesamturteil>");
            fw.write("<bewertung>");
            fw.write(endResultNr);
            fw.write("</bewertung>");
            fw.write("</gesamturteil>");
            
            
            // Set by the caller's flag or by vhf of 80 or more. The "0" and "66xx" paths clear it
            // first, so those files never contain the element.
            if (isCardiacDysrhythmia){
                fw.write("<rhythmusstoerung/>");
            }

            fw.write("</cluemed>");

            // Closing flushes the buffered text to the file.
            fw.close();
            System.out.println("#### Kardio-XML-Datei erfolgreich erstellt! ####");
        } catch (IOException ex) {
            System.out.println("#### Erstellen der Kardio-XML-Datei fehlgeschlagen! ####");
            ex.printStackTrace();
            Logger.getLogger(PDFOutputWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Maskiert XML-Sonderzeichen in aus dem PDF gelesenen Texten
    private String escapeXml(String value) {
        // Null is returned as is. Otherwise, e.g., "a<b&c" becomes "a&lt;b&amp;c".
        if (value == null) {
            return null;
        }
        // "&" must be replaced first; otherwise the "&lt;" produced for "<" would turn into
        // "&amp;lt;". Quotes are left as they are because values go only into element content.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Only these six umlaut forms are mapped. ß and all other characters pass through unchanged.
     */
    private String konvertiereUmlaute(String string) {
        string = string.replace("ä", "ae");
        string = string.replace("Ä", "Ae");
        string = string.replace("Ö", "Oe");
        string = string.replace("ö", "oe");
        string = string.replace("Ü", "Ue");
        string = string.replace("ü", "ue");
        return string;
    }

       /**
        * Reads the PDF file line by line as text in the platform charset, so it can only find
        * values stored as readable text lines. It returns an empty string on success, or an error
        * text. It looks for the exact line "350 -69 Td" as an anchor. Each field is then found by
        * skipping to the next line containing a marker and cutting from after the first "(" to
        * that marker. The fields must appear in this fixed order.
        */
       protected String setImportedPdfCardioValues(File externalPDF) {

       String errorText = "";

       String lfValue = "";
       String hfValue = "";
       String vhfValue = "";
       String balanceValue = "";
       String pulseValue = "";
       String hrvCVValue = "";
       String journalValue = "";
       try{
           try (LineNumberReader reader = new LineNumberReader( new FileReader(externalPDF)))
           {

               String line = "";
               while((line=reader.readLine())!=null)
               {
                   // The loop breaks after the first anchor, so later anchors are ignored. Without
                   // any anchor, all value strings stay empty, parsing below fails, and the read
                   // error text is returned.
                   if(!line.equals("350 -69 Td")){
                       continue;
                   }else{
                       line = reader.readLine();
                       // At end of file readLine returns null, and contains then throws
                       // NullPointerException. The outer handler catches it and returns "Fehler
                       // beim Erstellen der Datei".
                       while(!line.contains("ms")){
                           line = reader.readLine();

                       }

                       // Example: "(123.4ms)Tj" yields "123.4". A space before "ms" is harmless
                       // because Double.parseDouble trims surrounding whitespace.
                       lfValue = line.substring(line.indexOf("(")+1, line.indexOf("ms"));
                       // ############
                       line = reader.readLine();
                        while(!line.contains("ms")){
                           line = reader.readLine();

                       }
                       hfValue = line.substring(line.indexOf("(")+1, line.indexOf("ms"));
                       // ############
                       line = reader.readLine();
                       while(!line.contains("ms")){
                           line = reader.readLine();

                       }
                       vhfValue = line.substring(line.indexOf("(")+1, line.indexOf("ms"));

                         // ############
                         line = reader.readLine();
                       // Two lines containing "%)" are skipped without storing anything. This only
                       // moves the reader to the balance line.
                       while(!line.contains("%)")){
                           line = reader.readLine();

                       }
                       line = reader.readLine();
                       while(!line.contains("%)")){
                           line = reader.readLine();

                       } 

                         //Jetzt zur Balance
                         // ############
                       line = reader.readLine();
                       while(!line.contains("(")){
                           line = reader.readLine();

                       }
                        // Balance is the text between the first "(" and the first ")" on the next
                        // line that contains "(".
                        balanceValue = line.substring(line.indexOf("(")+1, line.indexOf(")"));


                       // Journal Id Feld

                       line = reader.readLine();
                       while(!line.contains(")Tj")){
                           line = reader.readLine();

                       }

                       // Stored straight into the field, so it survives even if the numeric
                       // parsing fails later.
                       journalNr = line.substring(line.indexOf("(")+1, line.indexOf(")Tj"));

                       // Geräte-ID

                       line = reader.readLine();
                       // Taken from the very next line without searching. If ")'" is missing,
                       // indexOf returns -1, substring throws, and the outer handler reports the
                       // error.
                       deviceID  = line.substring(line.indexOf("(")+1, line.indexOf(")'"));

                       // Uhrzeit Feld

                       line = reader.readLine();
                       while(!line.contains(":")){
                           line = reader.readLine();
                       }

                       // The first later line containing ":" is taken as the recording time, cut
                       // at ")'".
                       recordDate = line.substring(line.indexOf("(")+1, line.indexOf(")'"));

                        // Puls Wert
                       line = reader.readLine();
                       while(!line.contains("1/min")){
                           line = reader.readLine();

                       }

                       // Example: "(72 1/min" gives "72 ", which parses because surrounding spaces
                       // are trimmed.
                       pulseValue = line.substring(line.indexOf("(")+1, line.indexOf("1/min"));
                       float heartPeriode = 60000f / Float.parseFloat(pulseValue);
                       // HRV Value

                       line = reader.readLine();
                       while(!line.contains("%")){
                           line = reader.readLine();
                       }

                       hrvCVValue = line.substring(line.indexOf("(")+1, line.indexOf("%"));
                       // Spaces are removed, then everything from the first "v" on is dropped,
                       // e.g. "AB 12 v3" becomes "AB12". Without a "v", substring gets -1 and
                       // throws, which the outer handler reports.
                       deviceID = deviceID.replaceAll(" ", "");
                       deviceID = deviceID.substring(0, deviceID.indexOf("v"));
                       break;

                    }

               }

           }catch(IOException e)
           {
               System.out.println("Fehler beim Lesen der Datei");
               errorText = "Fehler beim Lesen der Datei";
           }

           try{
               // Parsing runs after the reader is closed. If any value fails, the error text is
               // set, and only the fields assigned before the failing one take new values.
               double lfDouble = Double.parseDouble(lfValue);
               double hfDouble = Double.parseDouble(hfValue);
               // LF und HF werden immer als positive Werte übernommen.
               this.lf = Math.abs(lfDouble);
               this.hf = Math.abs(hfDouble);

               this.pulse = Double.parseDouble(pulseValue);
               this.vhf = Double.parseDouble(vhfValue);
               this.hrvCV = Double.parseDouble(hrvCVValue);
               this.balance = Double.parseDouble(balanceValue);
           }catch(Exception ex){
               errorText = "Fehler beim Lesen der Datei";
               System.out.println("hoha");
               ex.printStackTrace();
           }
       }catch(Exception e){
           System.out.println("Fehler beim Erstellen der Datei");
           errorText = "Fehler beim Erstellen der Datei";
           e.printStackTrace();
       }
       return errorText;
   }

    /**
     * Maps the whole file read-only, renders a clip of the first page with PDFRenderer and saves
     * it as PNG at tachoImgPath. The page index is fixed at 0.
     */
    private void printPdfTachogrammImage(File file, int pagesCount) throws IOException {
        ByteBuffer buf;
        // A mapped buffer stays valid after its channel and file are closed, so it can be used
        // after this block.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); FileChannel channel = raf.getChannel()) {
            buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
        PDFFile pdffile = new PDFFile(buf);
        PDFPage page = pdffile.getPage(0);
        // Rectangle takes x, y, width and height, so the clip is 520 by 206 units starting at (35,
        // 265). It is rendered at about twice that size, 1020 by 407 pixels.
        Rectangle rect = new Rectangle(35, 265, 485 + 35, 205 + 1);

        Image img  = page.getImage(1020, 407, rect, null, true, true);

        BufferedImage bi = new BufferedImage(1020, 407, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.drawImage((BufferedImage)img, null, 0, 0);

        try {
            // Write errors only print a message and are not passed to the constructor.
            ImageIO.write((RenderedImage)img , "png", new File(tachoImgPath));
         } catch(Exception e){
            System.out.println("cant access file");
         }
    }
   
   

    /**
     * The month is 1-based and converted to Calendar's 0-based index. The expiry instant is local
     * midnight at the start of the given day. Both times are printed in the default locale's
     * formats.
     */
    protected boolean isDateExpired(int year, int month, int day) 
    {

        // Example: month 6 becomes Calendar index 5.
        Calendar cal = new GregorianCalendar(year, month - 1, day);
        Date ablaufDatum = new Date();

        ablaufDatum.setTime(cal.getTimeInMillis());

        Date datumJetzt = new Date();

        String dateStringJetzt = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(datumJetzt) + " ";
        dateStringJetzt += DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(datumJetzt);

        String dateStringAblauf = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(ablaufDatum) + " ";
        dateStringAblauf += DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(ablaufDatum);
 
        System.out.println(" ##### Datum jetzt: " + dateStringJetzt);
        System.out.println(" ##### Datum testperiode: " + dateStringAblauf);

        // Uses ">=", so the exact expiry instant already counts as expired.
        if (datumJetzt.getTime() >= ablaufDatum.getTime())
        {
            return true;
        }

        return false;
    }
    
    /**
     * Positional arguments: 0 name, 1 gender, 2 "yes" for trained, 3 PDF path, 4 XML path, 5 PNG
     * path, 6 signature file. Missing arguments keep the defaults below, and any beyond index 6
     * are only printed.
     */
    public static void main(String[] args) throws IOException
    {
        String name = "";
        String gender = "male";
        boolean trained = false;
        
        String pdfFilePath       = "C:/temp/kardio_Stresstyp.pdf";
        String xmlSavePath       = "C:/temp/kardioPDF.xml";
        String tachoImgSavePath  = "C:/temp/tacho.png";
        String signatureSavePath = "";
        
        if (args.length == 0){
        }else{
            for(int i = 0; i < args.length; i++){
                System.out.println("### "+args[i]+" ###");
                if(i == 0){
                    name = args[i];
                }
                if(i == 1){
                    gender = args[i];
                }else if(i==2){
                    if(!args[i].equals("")){
                        // Anything other than exactly "yes" leaves trained false.
                        if(args[i].equals("yes")){
                            trained = true;
                        }
                    }
                }else if(i==3){
                    pdfFilePath = args[i];
                } else if(i==4){
                    xmlSavePath = args[i];
                } else if(i==5){
                    tachoImgSavePath = args[i];
                } else if(i==6){
                    signatureSavePath = args[i];
                }
            }
        }
        
        // Runs the whole import through the constructor. Age 25 and zero body values are passed as
        // fixed arguments.
        new PDFOutputWriter(new File(pdfFilePath), name, "", "", gender, trained, 0, 0, 0, 0, 0, false, "", 25, "", "", "", "", "", tachoImgSavePath, xmlSavePath, signatureSavePath);
    }
}
