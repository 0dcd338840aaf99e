/*
 * Turns JSON sent as request parameters into an .xls workbook, saved under a temporary folder in
 * the web application's root. It replies with JSON giving the file's path relative to that root.
 * service dispatches on the action parameter and only handles fileDownload. Exceptions are printed
 * rather than sent back. The folder name comes from the file_download_temp init parameter, read
 * once in init.
 */
package com.velrivel.ads.platform.backend.servlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.smartxls.WorkBook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownloadServlet extends HttpServlet {

    private static final long serialVersionUID = 6193238787709271672L;
    private static final String FILE_DOWNLOAD_TEMP = "file_download_temp";
    /**
     * Stays empty when the init parameter is absent, so workbooks are then written directly under
     * the web root.
     */
    private String fileDownloadTemp = "";

    @Override
    public void init(ServletConfig config) throws ServletException {
        String init_file_download_temp = config
                .getInitParameter(FILE_DOWNLOAD_TEMP);
        if (init_file_download_temp != null) {
            this.fileDownloadTemp = init_file_download_temp;
        }
        // super.init stores the config, which getServletContext in getPath relies on.
        super.init(config);
    }

    public void fileDownload(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String fileTitle = request.getParameter("fileTitle");
        String title = request.getParameter("title");
        String content = request.getParameter("content");
        // title must be a JSON array of objects with name and value fields. content must be a JSON
        // array of objects keyed by those names.
        JsonElement titles = new JsonParser().parse(title);
        JsonArray titlesArr = titles.getAsJsonArray();
        JsonElement contents = new JsonParser().parse(content);
        JsonArray contentsArr = contents.getAsJsonArray();

        String downFilepath = getPath(this.fileDownloadTemp);
        // The millisecond timestamp prefixes the file name, so separate requests normally get
        // distinct files.
        long currentTime = System.currentTimeMillis();
        String downExcelName = downFilepath + currentTime + "excel.xls";
        WorkBook wb = new WorkBook();
        wb.setSheetName(0, fileTitle);

        String[] titleStrs = new String[titlesArr.size()];
        for (int i = 0; i < titlesArr.size(); i++) {
            // toString on a JSON string keeps its quotes, which replaceAll strips. Each value
            // becomes a header cell in row 0, and each name is the key used to read that column
            // from every content object.
            String name = ((JsonObject) titlesArr.get(i)).get("name")
                    .toString();
            String value = ((JsonObject) titlesArr.get(i)).get("value")
                    .toString();
            titleStrs[i] = name.replaceAll("\"", "");
            wb.setText(0, i, value.replaceAll("\"", ""));
        }
        for (int i = 0; i < contentsArr.size(); i++) {
            for (int j = 0; j < titleStrs.length; j++) {
                String name = ((JsonObject) contentsArr.get(i)).get(
                        titleStrs[j]).toString();
                // A JSON string "null" becomes an empty cell. The replaceAll chain then removes
                // quotes and maps the placeholder symbols back to a quote, slash, percent sign,
                // question mark and plus.
                name = "\"null\"".equals(name) ? "" : name;
                name = name.replaceAll("\"", "").replaceAll("※", "\"")
                        .replaceAll("∴", "/").replaceAll("∵", "%")
                        .replaceAll("∶", "?").replaceAll("∷", "+");
                // Content rows start at row 1, below the header row.
                wb.setText(i + 1, j, name);
            }
        }
        wb.write(downExcelName);
        JsonObject obj = new JsonObject();
        // The reply path is the temp folder plus the file name, with every backslash turned into a
        // forward slash; for example, folder "out" gives "out/1234excel.xls".
        obj.addProperty(
                "downExcelName",
                (this.fileDownloadTemp + "\\" + currentTime + "excel.xls")
                        .replaceAll("\\\\", "\\/"));
        response.getWriter().print(obj.toString());
    }

    @Override
    protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        try {
            // A request without an action parameter gets an empty response.
            if (request.getParameter("action") != null) {
                if (request.getParameter("action").equals("fileDownload")) {
                    this.fileDownload(request, response);
                } else {
                    System.out.println(" no acation ...");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String getPath(String path) {
        // Joins the real path of the web root, the configured folder and a trailing separator,
        // creating the folder if it is missing.
        String savePath = getServletContext().getRealPath("/") + path + File.separator;
        this.makeDir(new File(savePath));
        return savePath;
    }

    /**
     * Builds an absolute URL for a folder under the context path from the request's scheme, host
     * and port.
     */
    private String getFileUrlPath(HttpServletRequest request, String path) {
        String filePath = request.getScheme() + "://"
                + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath() + "/" + path + "/";
        return filePath;
    }

    private void makeDir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Copies the source into the destination in 1 KB chunks until read returns zero or less.
     */
    private static void copyFileTo(String srFile, String dtFile) {
        try {
            File f1 = new File(srFile);
            File f2 = new File(dtFile);
            InputStream in = new FileInputStream(f1);

            OutputStream out = new FileOutputStream(f2);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            System.out.println("File copied.");
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
            System.exit(0);
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }
}
