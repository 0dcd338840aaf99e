/*
 * Runs the web app in an embedded Tomcat and checks its upload, listing, delete and Excel download
 * servlets over real HTTP. startTomcat must run first: it copies src/main/webapp into a temp
 * folder, starts Tomcat on a free port and sets the static host and base that every helper builds
 * its URLs from. Tests send multipart bodies through upload and plain requests through call or
 * fetch, parse the answers with Gson, and look for saved files under the copied webapp folder. All
 * tests share one server and its saved files, so each uses its own file names and finds entries by
 * name, not by position.
 */
package com.velrivel.ads.platform.backend.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploys src/main/webapp (its web.xml) in an embedded Tomcat 9 and sends real requests.
 */
public class ServletsTest {

    /**
     * Marks the parts of every multipart body; the same text must appear in the Content-Type
     * header and in the body, or the server finds no file part.
     */
    private static final String BOUNDARY = "----servletsTestBoundary";
    /**
     * Static state set once in startTomcat and read by every test and helper.
     */
    private static File tempDir;
    private static File webappDir;
    private static Tomcat tomcat;
    private static Context context;
    /**
     * The server root only; the oneUpLoad answer already carries the context path, so that URL is
     * fetched against host, while the other paths are fetched against base.
     */
    private static String host;
    private static String base;

    @BeforeClass
    public static void startTomcat() throws Exception {
        // Uploads are written into the copied webapp, never into src/main/webapp, and the whole
        // folder is removed in stopTomcat.
        tempDir = Files.createTempDirectory("servlets-test").toFile();
        webappDir = new File(tempDir, "ads-platform");
        FileUtils.copyDirectory(new File("src/main/webapp"), webappDir);
        tomcat = new Tomcat();
        tomcat.setBaseDir(tempDir.getPath());
        // Port 0 lets the system pick a free port; the real one can only be read after start.
        tomcat.setPort(0);
        // In Tomcat 9, getConnector creates the default HTTP connector when there is none, and
        // without it the server would not listen at all.
        tomcat.getConnector();
        // Deploys the copied folder with its web.xml under the same context path that the tests
        // expect in the answered URLs.
        context = tomcat.addWebapp("/ads-platform", webappDir.getPath());
        tomcat.start();
        host = "http://localhost:" + tomcat.getConnector().getLocalPort();
        base = host + "/ads-platform";
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // Cleanup errors are ignored, so a file still locked at shutdown does not fail the run.
        FileUtils.deleteQuietly(tempDir);
    }

    @Test
    public void fileUploadPicUpLoadAnswersUrlOfSavedFile() throws Exception {
        // The same bytes are later fetched from the answered URL, so the file must be stored
        // unchanged.
        byte[] png = png(3, 2);
        String url = upload("/fileUpload?action=picUpLoad", "answered.png", png);
        // With no session, the test expects uploads to go into the accountName folder.
        assertTrue(url, url.startsWith(base + "/upload/accountName/"));
        assertTrue(url, url.endsWith("answered.png"));
        assertArrayEquals(png, fetch(url, "GET"));
    }

    @Test
    public void fileUploadGetUpLoadPicListsImagesOnly() throws Exception {
        // Both files go to the same folder, yet only the image should appear in the listing.
        String png = savedName(upload("/fileUpload?action=picUpLoad", "listed.png", png(3, 2)));
        String xls = savedName(upload("/fileUpload?action=picUpLoad", "listed.xls", excel(new HSSFWorkbook())));
        // imgUrls, imgNames and imgTypes are parallel arrays, so the index found in one is used to
        // read the others.
        JsonObject list = json(call("GET", "/fileUpload?action=getUpLoadPic"));
        JsonArray urls = list.getAsJsonArray("imgUrls");
        int i = indexOf(urls, "upload/accountName/" + png);
        // Names are listed without their extension: for listed.png the last four characters,
        // ".png", are cut off.
        assertEquals(png.substring(0, png.length() - 4), list.getAsJsonArray("imgNames").get(i).getAsString());
        assertEquals(".png", list.getAsJsonArray("imgTypes").get(i).getAsString());
        assertEquals(-1, indexOf(urls, "upload/accountName/" + xls));
    }

    @Test
    public void fileUploadUpdataImgNameAnswersValuesAndSavedPaths() throws Exception {
        String saved = savedName(upload("/fileUpload?action=picUpLoad", "update.png", png(3, 2)));
        // The answer should echo each query value and add imgPath, a list of file system paths.
        JsonObject answer = json(call("GET", "/fileUpload?action=updataImgName"
                + "&categoryId=3&AdGroupId=7&startTime=2026-01-01&endTime=2026-02-01"));
        assertEquals(3, answer.get("categoryId").getAsLong());
        assertEquals(7, answer.get("AdGroupId").getAsLong());
        assertEquals("2026-01-01", answer.get("startTime").getAsString());
        assertEquals("2026-02-01", answer.get("endTime").getAsString());
        boolean found = false;
        for (JsonElement path : answer.getAsJsonArray("imgPath")) {
            File file = new File(path.getAsString());
            // Passes if at least one listed path is an existing file with the saved name.
            found |= file.isFile() && file.getName().equals(saved);
        }
        assertTrue(answer.toString(), found);
    }

    @Test
    public void fileUploadKeepsEachAccountsImagesApart() throws Exception {
        // A session for ann puts the upload in its own upload/ann folder.
        String ann = signIn("ann");
        String saved = savedName(upload("/fileUpload" + ann + "?action=picUpLoad", "ann.png", png(3, 2)));
        JsonArray annUrls = json(call("GET", "/fileUpload" + ann + "?action=getUpLoadPic")).getAsJsonArray("imgUrls");
        assertTrue(annUrls.toString(), indexOf(annUrls, "upload/ann/" + saved) >= 0);
        // Requests without a session list the default folder, which must not show ann's file.
        JsonArray otherNames = json(call("GET", "/fileUpload?action=getUpLoadPic")).getAsJsonArray("imgNames");
        assertEquals(-1, indexOf(otherNames, saved.substring(0, saved.length() - 4)));
    }

    @Test
    public void uploadsRefuseFilesThatAreNeitherImagesNorExcel() throws Exception {
        // A refused upload answers an empty body on each of the three routes.
        assertEquals("", upload("/fileUpload?action=picUpLoad", "page.jsp", bytes("page")));
        assertEquals("", upload("/imgUpload?action=keywords", "page.jsp", bytes("page")));
        assertEquals("", upload("/imgUpload?action=picUpLoad", "page.jsp", bytes("page")));
        assertEquals(-1, indexOf(imgList().getAsJsonArray("imgNames"), "page.jsp"));
        // Looks through the whole copied webapp, all extensions and subfolders, so a copy saved
        // anywhere under another folder also fails the test.
        for (File file : FileUtils.listFiles(webappDir, null, true)) {
            assertFalse(file.getPath(), file.getName().endsWith("page.jsp"));
        }
    }

    @Test
    public void imgPicUpLoadSavesANameWithFoldersInsideItsOwnFolder() throws Exception {
        // The file name sent carries a folder part; the upload should still answer OK and be
        // listed as plain inside.png.
        assertEquals("OK", upload("/imgUpload?action=picUpLoad", "photos/inside.png", png(3, 2)));
        String url = imgField(imgList(), "imgUrls", "inside.png");
        assertTrue(new File(webappDir, url).isFile());
    }

    @Test
    public void imgUploadsAtTheSameTimeEachAnswerTheirOwn() throws Exception {
        byte[] body = multipart("slow.png", png(3, 2));
        // This upload is sent by hand in two halves so that it is still in progress while a second
        // one runs.
        HttpURLConnection slow = (HttpURLConnection) new URL(base + "/imgUpload?action=picUpLoad").openConnection();
        slow.setDoOutput(true);
        // Fixed-length streaming makes HttpURLConnection send bytes as they are written, not
        // buffer the whole body until the answer is read.
        slow.setFixedLengthStreamingMode(body.length);
        slow.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = slow.getOutputStream();
        out.write(body, 0, body.length / 2);
        out.flush();
        // The pauses give the fast upload time to start and finish while the slow body is still
        // half sent.
        Thread.sleep(500);
        FutureTask<String> fast = new FutureTask<String>(() -> upload("/imgUpload?action=picUpLoad", "fast.png", png(3, 2)));
        new Thread(fast).start();
        Thread.sleep(500);
        out.write(body, body.length / 2, body.length - body.length / 2);
        out.close();
        // Both must answer OK and both files must be listed, so neither request may take over the
        // other's answer or file.
        assertEquals("OK", new String(IOUtils.toByteArray(slow.getInputStream()), "UTF-8"));
        assertEquals("OK", fast.get());
        JsonObject list = imgList();
        imgField(list, "imgUrls", "slow.png");
        imgField(list, "imgUrls", "fast.png");
    }

    @Test
    public void imgUploadsOfOneIdentityStayApartFromAnother() throws Exception {
        // ann is the tail of joann, so their folder names overlap; the test expects them kept
        // apart anyway.
        String ann = signIn("ann");
        String joann = signIn("joann");
        upload("/imgUpload" + joann + "?action=picUpLoad", "joann.png", png(3, 2));
        String url = imgField(json(call("POST", "/imgUpload" + joann + "?action=getUpLoadPic")), "imgUrls", "joann.png");
        assertEquals(-1, indexOf(json(call("POST", "/imgUpload" + ann + "?action=getUpLoadPic")).getAsJsonArray("imgNames"), "joann.png"));
        // Clearing ann's uploads must leave joann's file on disk.
        call("POST", "/imgUpload" + ann + "?action=clearImg");
        assertTrue(new File(webappDir, url).isFile());
    }

    @Test
    public void imgPicUpLoadKeepsFirstRowTitlesOfExcelFiles() throws Exception {
        // The same book is saved in both Excel formats, plus an image that has no titles.
        assertEquals("OK", upload("/imgUpload?action=picUpLoad", "titles.xls", excel(new HSSFWorkbook())));
        assertEquals("OK", upload("/imgUpload?action=picUpLoad", "titles.xlsx", excel(new XSSFWorkbook())));
        assertEquals("OK", upload("/imgUpload?action=picUpLoad", "titles.png", png(3, 2)));
        JsonObject list = imgList();
        // The first row has empty cells before id and between id and name; the expected value
        // skips them and joins the rest with commas.
        assertEquals("id,name,price", imgField(list, "exlTitle", "titles.xls"));
        assertEquals("id,name,price", imgField(list, "exlTitle", "titles.xlsx"));
        assertEquals("", imgField(list, "exlTitle", "titles.png"));
    }

    @Test
    public void imgGetUpLoadPicListsServedUploads() throws Exception {
        byte[] png = png(3, 2);
        upload("/imgUpload?action=picUpLoad", "served.png", png);
        JsonObject list = imgList();
        String url = imgField(list, "imgUrls", "served.png");
        // Listed URLs are relative to the context, starting with /tmp/, and are fetched against
        // base.
        assertTrue(url, url.startsWith("/tmp/"));
        assertEquals(".png", imgField(list, "imgTypes", "served.png"));
        // A few hundred bytes round to zero megabytes, so the size is listed as 0.0.
        assertEquals("0.0", imgField(list, "imgSizes", "served.png"));
        assertArrayEquals(png, fetch(base + url, "GET"));
    }

    @Test
    public void imgDeleteImgDeletesOnlyThatFile() throws Exception {
        upload("/imgUpload?action=picUpLoad", "keep.png", png(3, 2));
        upload("/imgUpload?action=picUpLoad", "gone.png", png(3, 2));
        JsonObject list = imgList();
        String keep = imgField(list, "imgUrls", "keep.png");
        String gone = imgField(list, "imgUrls", "gone.png");
        // Deleting a URL that names no file must leave the other uploads listed as before.
        call("POST", "/imgUpload?action=deleteImg&imgUrl=/tmp/none.png");
        assertEquals(gone, imgField(imgList(), "imgUrls", "gone.png"));
        call("POST", "/imgUpload?action=deleteImg&imgUrl=" + gone);
        JsonArray names = imgList().getAsJsonArray("imgNames");
        assertEquals(-1, indexOf(names, "gone.png"));
        assertTrue(indexOf(names, "keep.png") >= 0);
        // The deleted file must be gone from disk, while the kept one is still there.
        assertFalse(new File(webappDir, gone).exists());
        assertTrue(new File(webappDir, keep).exists());
    }

    @Test
    public void imgClearImgDeletesAllUploads() throws Exception {
        upload("/imgUpload?action=picUpLoad", "clear.png", png(3, 2));
        String url = imgField(imgList(), "imgUrls", "clear.png");
        assertEquals("OK", call("POST", "/imgUpload?action=clearImg"));
        // After clearImg answers OK, the listing must be empty and the file removed.
        assertEquals(0, imgList().getAsJsonArray("imgNames").size());
        assertFalse(new File(webappDir, url).exists());
    }

    @Test
    public void imgOneUpLoadAnswersServedUrlAndSize() throws Exception {
        // Width 5 and height 4 differ, so a swapped width and height would be caught.
        byte[] png = png(5, 4);
        JsonObject answer = json(upload("/imgUpload?action=oneUpLoad", "one.png", png));
        assertEquals("4", answer.get("height").getAsString());
        assertEquals("5", answer.get("width").getAsString());
        String url = answer.get("imgurl").getAsString();
        // Unlike the listing, this URL already includes the context path, so it is fetched against
        // host.
        assertTrue(url, url.startsWith("/ads-platform/tmp/"));
        assertArrayEquals(png, fetch(host + url, "GET"));
    }

    @Test
    public void imgKeywordsAnswersServedPathFromTmp() throws Exception {
        byte[] words = excel(new XSSFWorkbook());
        String path = upload("/imgUpload?action=keywords", "words.xlsx", words);
        assertTrue(path, path.startsWith("/tmp/"));
        assertArrayEquals(words, fetch(base + path, "GET"));
    }

    @Test
    public void fileDownloadWritesServedXls() throws Exception {
        // title maps each content key to its column heading, in column order, and fileTitle names
        // the sheet.
        String link = json(call("GET", "/fileDownload?action=fileDownload&fileTitle=report"
                + "&title=" + encode("[{\"name\":\"a\",\"value\":\"Name\"},{\"name\":\"b\",\"value\":\"Rate\"}]")
                + "&content=" + encode("[{\"a\":\"x※y∴z\",\"b\":\"5∵ ∶∷\"},{\"a\":\"null\",\"b\":\"plain\"}]")))
                .get("downExcelName").getAsString();
        // The answered link is relative to base: a download folder and a name ending in excel.xls.
        assertTrue(link, link.startsWith("download/") && link.endsWith("excel.xls"));
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(fetch(base + "/" + link, "GET"))).getSheet("report");
        assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Rate", sheet.getRow(0).getCell(1).getStringCellValue());
        // The expected cells show the marks in content turned back into quote, slash, percent,
        // question mark and plus.
        assertEquals("x\"y/z", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("5% ?+", sheet.getRow(1).getCell(1).getStringCellValue());
        // The text null in a content row should become an empty cell.
        assertEquals("", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("plain", sheet.getRow(2).getCell(1).getStringCellValue());
    }

    @Test
    public void getFileSizeRoundsBytesToMegabytesWithTwoDecimals() {
        ImgUploadServlet servlet = new ImgUploadServlet();
        // Megabytes here are 1024 × 1024 bytes: 1300000 / 1048576 ≈ 1.2398, which rounds to 1.24;
        // 5000 bytes gives about 0.0048, which rounds to 0.0. A delta of 0 demands exact equality.
        assertEquals(1.24, servlet.getFileSize(1300000), 0);
        assertEquals(0.0, servlet.getFileSize(5000), 0);
        Locale locale = Locale.getDefault();
        // German uses a comma as the decimal mark; the result must still be 1.24, and finally
        // restores the default so other tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.24, servlet.getFileSize(1300000), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Writing a body makes HttpURLConnection send a POST; the answer body is returned as UTF-8
     * text, and getInputStream throws on an error status.
     */
    private static String upload(String pathAndQuery, String fileName, byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = c.getOutputStream();
        out.write(multipart(fileName, data));
        out.close();
        return new String(IOUtils.toByteArray(c.getInputStream()), "UTF-8");
    }

    /**
     * Builds one part named file whose filename is copied as given, slashes included, followed by
     * the closing boundary with its trailing dashes.
     */
    private static byte[] multipart(String fileName, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
        out.write(data);
        out.write(bytes("\r\n--" + BOUNDARY + "--\r\n"));
        return out.toByteArray();
    }

    /** A session signed in as user (the sign-in is not part of this app), as a path parameter. */
    private static String signIn(String user) {
        // The session is made directly in the context's session manager, so no login request is
        // needed; the jsessionid path parameter, placed before the query, makes the request join
        // it.
        Session session = context.getManager().createSession(null);
        session.getSession().setAttribute("username", user);
        return ";jsessionid=" + session.getId();
    }

    /**
     * Works for any method; returns the raw answer bytes.
     */
    private static byte[] fetch(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        return IOUtils.toByteArray(c.getInputStream());
    }

    private static String call(String method, String pathAndQuery) throws IOException {
        return new String(fetch(base + pathAndQuery, method), "UTF-8");
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * The img listing is always asked for with POST.
     */
    private static JsonObject imgList() throws IOException {
        return json(call("POST", "/imgUpload?action=getUpLoadPic"));
    }

    /** The value under key of the upload named fileName in a getUpLoadPic answer. */
    private static String imgField(JsonObject list, String key, String fileName) {
        // Fails with the whole listing in the message when the name is absent, rather than reading
        // index -1.
        int i = indexOf(list.getAsJsonArray("imgNames"), fileName);
        assertTrue(fileName + " in " + list, i >= 0);
        return list.getAsJsonArray(key).get(i).getAsString();
    }

    /**
     * Exact, case-sensitive match on each element's string value; returns the first hit, or -1
     * when none matches.
     */
    private static int indexOf(JsonArray array, String value) {
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i).getAsString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the text after the last slash, e.g. a/b/c.png gives c.png; a URL with no slash is
     * returned whole.
     */
    private static String savedName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static byte[] bytes(String text) throws IOException {
        return text.getBytes("UTF-8");
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so only the size differs between calls.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A book whose first row holds an empty cell, id, an empty cell, name and price. */
    private static byte[] excel(Workbook book) throws IOException {
        // Cells 0 and 2 are never created, so they read back as empty; the format, xls or xlsx,
        // follows the kind of book passed in.
        Row row = book.createSheet("titles").createRow(0);
        row.createCell(1).setCellValue("id");
        row.createCell(3).setCellValue("name");
        row.createCell(4).setCellValue("price");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        return out.toByteArray();
    }
}
