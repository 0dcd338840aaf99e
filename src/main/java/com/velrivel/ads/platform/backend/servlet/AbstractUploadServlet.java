/*
 * Base servlet for POST uploads: each request stores the request and response in instance fields,
 * then runs upload, then the subclass's execute. upload keeps the first file part of a multipart
 * body, along with its bare name, extension and size in megabytes. execute reads those values
 * through the getters and can write the part to disk with saveFile. saveFile only writes names
 * whose extension is in the allowed list, and it creates the target folder first. Exceptions from
 * parsing, checking or execute are printed and do not reach the client.
 */
package com.velrivel.ads.platform.backend.servlet;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public abstract class AbstractUploadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    // 可上传的文件类型：图片及 Excel
    private static final String[] UPLOAD_TYPES = {".jpg", ".gif", ".png", ".swf", ".jpeg", ".xls", ".xlsx"};
    private String fileName; // 要上传的文件名
    private String fileType; // 要上传的文件类型
    private double fileSize; // 要上传的文件大小，单位 M
    private FileItem fileItem; // 上传上来的文件内容
    /**
     * Holds the application's base URL (scheme, host, port, context path). It is built only while
     * it is null, so the first upload's request fixes it for every later request.
     */
    private String fileHttpPath;
    /**
     * Set at the start of every doPost. upload and the getters read it, so its value belongs to
     * the request currently in execute.
     */
    private HttpServletRequest request;
    private HttpServletResponse response;

    public double getFileSize() {
        return fileSize;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Looks up the session attribute named by IdentityUtil and returns the fixed fallback string
     * when it is absent, so the result is never null. getSession creates a session when none
     * exists.
     */
    public String getSessionIdentity() {
        String temp = (String) request.getSession().getAttribute(
                IdentityUtil.getIdentity());
        if (temp != null) {
            return temp;
        }
        return "idneity";
    }

    /**
     * Sets fileItem, fileName, fileSize and fileType from the first non-form part. If the body is
     * not multipart or holds no file part, the fields keep the values left by the previous
     * request.
     */
    protected void upload() throws Exception {
        if (fileHttpPath == null)
            fileHttpPath = request.getScheme() + "://"
                    + request.getServerName() + ":" + request.getServerPort()
                    + request.getContextPath();
        if (ServletFileUpload.isMultipartContent(request)) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Assigns the factory's own current repository back to it, so the default temporary
            // directory stays in use.
            factory.setRepository(factory.getRepository());
            ServletFileUpload upload = new ServletFileUpload(factory);
            Iterator<FileItem> iter = upload.parseRequest(request).iterator();
            // 只取第一个非表单字段的文件项
            FileItem item;
            while (iter.hasNext()) {
                item = iter.next();
                if (item.isFormField()) {
                    continue;
                }
                fileItem = item;
                // Building a File from the client-supplied name and taking getName drops any
                // directory part, so "C:/pics/a.png" becomes "a.png".
                fileName = new File(item.getName()).getName();
                fileSize = getFileSize(item.getSize());
                int index = fileName.lastIndexOf(".");
                // index > 0 skips names whose only dot is the first character, such as ".png"; in
                // that case fileType is not updated.
                if (index > 0) {
                    fileType = fileName.substring(index);
                }
                break;
            }
        }
    }

    /**
     * Converts bytes to megabytes rounded half-up to two places. For example, 1572864 bytes gives
     * 1.5, and 5000 bytes gives 0.0047..., which rounds to 0.00 and parses back as 0.0.
     */
    public double getFileSize(long filesize) {
        double tofileSize = filesize / 1024.00d / 1024.00d;
        BigDecimal b = new BigDecimal(tofileSize);
        double y1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Locale.ROOT keeps a dot as the decimal separator, so Double.parseDouble can read the
        // formatted text under any default locale.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        tofileSize = Double.parseDouble(df.format(y1));
        return tofileSize;
    }

    /**
     * 保存文件到文件夹，文件名为原名
     *
     * @param fileSavePath 保存文件的路径,不存在则自动创建
     * @return 返回对保存后的文件通过new File得到的对象
     * @throws Exception
     */
    public File saveFile(String fileSavePath) throws Exception {
        // Needs a file part found by upload in this request. The type check runs before the folder
        // is made or anything is written, so a rejected name leaves the disk untouched.
        checkFileType(fileName);
        File file = new File(fileSavePath, File.separator + fileName);
        makeDir(new File(fileSavePath));
        fileItem.write(file);
        return file;
    }

    /**
     * 保存文件到文件夹
     *
     * @param fileSavePath 保存文件的路径
     * @return 返回对保存后的文件通过new File得到的对象
     * @throws Exception
     */
    public File saveFile(String fileSavePath, String newFileName)
            throws Exception {
        // Works like the one-argument form, but both the check and the stored name use
        // newFileName, so the uploaded original's own extension plays no part.
        checkFileType(newFileName);
        File file = new File(fileSavePath, File.separator + newFileName);
        makeDir(new File(fileSavePath));
        fileItem.write(file);
        return file;
    }

    /**
     * 只允许保存图片及 Excel 文件，其他类型（如服务器可执行的 .jsp）抛出异常
     */
    static void checkFileType(String fileName) throws IOException {
        // Rejects any name without a dot. Otherwise it takes the text from the last dot on, so
        // "a.PNG" yields ".png" and passes, while "a.txt" throws.
        int index = fileName.lastIndexOf(".");
        if (index < 0 || !Arrays.asList(UPLOAD_TYPES).contains(
                fileName.substring(index).toLowerCase(Locale.ROOT))) {
            throw new IOException("File type not allowed: " + fileName);
        }
    }

    private void makeDir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Synchronized on the servlet instance because request, response and the upload fields are
     * shared instance state. Each POST therefore runs upload and then execute without another
     * request overwriting them in between.
     */
    @Override
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        this.request = req;
        this.response = resp;
        try {
            upload();
            this.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subclass hook, run right after upload in the same doPost. It sees the parsed file only
     * through the getters.
     */
    public abstract void execute() throws Exception;

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public FileItem getFileItem() {
        return fileItem;
    }

    public String getFileHttpPath() {
        return fileHttpPath;
    }

    /**
     * 过滤文件
     */
    public File[] filterFile(File[] files, String[] fileType) {
        String fileName = "";
        String type = "";
        List<File> fileList;
        // A null array, as listFiles gives for a non-directory, yields an empty array. A null or
        // empty type list returns the input unchanged.
        if (files == null) {
            return new File[0];
        }
        if (fileType == null || fileType.length == 0) {
            return files;
        }
        fileList = new ArrayList<File>();
        for (File file : files) {
            fileName = file.getName();
            int index = fileName.lastIndexOf(".");
            // Matching is exact and case-sensitive with the dot included, and files without a dot
            // are never kept. A file is added once per matching entry, so a duplicated type adds
            // it twice.
            type = index >= 0 ? fileName.substring(index) : null;
            for (String allowedType : fileType) {
                if (type != null && type.equals(allowedType)) {
                    fileList.add(file);
                }
            }
        }

        files = new File[fileList.size()];
        for (int i = 0; i < fileList.size(); i++) {
            files[i] = fileList.get(i);
        }
        return files;
    }

}
