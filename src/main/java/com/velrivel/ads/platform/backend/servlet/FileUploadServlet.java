/*
 * Handles per-account image uploads. Files go into a folder named after the session's account,
 * under a configurable temp directory in the web root. service picks a handler from the action
 * parameter. picUpLoad saves the first file part under a timestamp-prefixed name and prints its
 * URL. getUpLoadPic returns JSON arrays of image URLs, names and extensions. updataImgName echoes
 * request parameters together with the folder's file paths. The account comes from the session
 * attribute keyed by IdentityUtil, with a fixed fallback name, and handler exceptions are only
 * printed.
 */
package com.velrivel.ads.platform.backend.servlet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUploadServlet extends HttpServlet {

    private static final long serialVersionUID = 6193238787709271672L;
    private static final String FILE_UPLOAD_TEMP = "file_upload_temp";
    /**
     * Folder name used when the session has no account attribute.
     */
    private String accountName = "accountName";
    /**
     * Set from the file_upload_temp init parameter. It stays empty otherwise, which puts account
     * folders directly in the web root.
     */
    private String fileUploadTemp = "";

    @Override
    public void init(ServletConfig config) throws ServletException {
        String init_file_upload_temp = config
                .getInitParameter(FILE_UPLOAD_TEMP);
        if (init_file_upload_temp != null) {
            this.fileUploadTemp = init_file_upload_temp;
        }
        super.init(config);
    }

    public void fileUpload(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Stays null when a multipart body has no file part; the printed URL then ends in "/null".
        // A non-multipart request prints nothing.
        String fileUrlPath = null;
        if (ServletFileUpload.isMultipartContent(request)) {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setRepository(factory.getRepository());
            ServletFileUpload upload = new ServletFileUpload(factory);
            Iterator<FileItem> iter = upload.parseRequest(request).iterator();
            while (iter.hasNext()) {
                FileItem item = iter.next();
                if (item.isFormField()) {
                    continue;
                } else {
                    File fullFile = new File(item.getName());
                    // Prefixing the millisecond timestamp keeps repeated uploads of one name
                    // apart, so "a.png" becomes "1234a.png". The extension check runs on this
                    // final name before anything is written.
                    fileUrlPath = System.currentTimeMillis() + fullFile.getName();
                    AbstractUploadServlet.checkFileType(fileUrlPath);
                    // getSavePath creates the account folder if it does not exist yet.
                    File uploadFile = new File(getSavePath(getAccountName(request)), File.separator
                            + fileUrlPath);
                    item.write(uploadFile);
                    break;
                }
            }// while
            // Prints the public URL: scheme, host, port, context path, temp folder, account and
            // the stored file name.
            response.getWriter().print(
                    getFileUrlPath(request, getAccountName(request)) + "/" + fileUrlPath);
        }
    }

    @Override
    protected void service(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        try {
            if (request.getParameter("action") != null) {
                if (request.getParameter("action").equals("picUpLoad")) {
                    this.fileUpload(request, response);
                } else if (request.getParameter("action").equals("getUpLoadPic")) {
                    this.getCurrAccountTempFile(request, response);
                } else if (request.getParameter("action").equals("updataImgName")) {
                    this.updataImgName(request, response);
                } else {
                    System.out.println(" no acation ...");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins the web root, the temp folder and the account, and creates that folder on each call if
     * it is missing.
     */
    private String getSavePath(String accountName) {
        String savePath = getServletContext().getRealPath("/")
                + this.fileUploadTemp + File.separator + getAccountName(accountName);
        this.makeDir(new File(savePath));
        return savePath;
    }

    private String getFileUrlPath(HttpServletRequest request, String accountName) {
        String filePath = request.getScheme() + "://"
                + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath() + "/" + this.fileUploadTemp + "/"
                + getAccountName(accountName);
        return filePath;
    }

    private void makeDir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Returns its argument unchanged; the overload taking a request is the one that reads the
     * session.
     */
    private String getAccountName(String account) {
        return account;
    }

    // 当前会话登录的帐号，未登录时为 accountName
    private String getAccountName(HttpServletRequest request) {
        // getSession creates a session when none exists, so such a new session has no attribute
        // and falls back to the default name.
        String account = (String) request.getSession().getAttribute(
                IdentityUtil.getIdentity());
        return account != null ? account : accountName;
    }

    private void getCurrAccountTempFile(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // getSavePath has already tried to create the folder, so the exists check below only fails
        // when creation failed.
        File file = new File(this.getSavePath(getAccountName(request)));
        if (!file.exists()) {
            response.getWriter().print("");
            return;
        }

        // Only image extensions are listed, matched case-sensitively, so "a.JPG" and any Excel
        // files in the folder are left out.
        File[] files = this.filterFile(file.listFiles(), new String[]{".jpg",
            ".gif", ".png", ".swf", ".jpeg"});
        String[] imgUrls = new String[files.length];
        String[] imgNames = new String[files.length];
        String[] imgTypes = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getName();
            // URLs are relative to the context root, for example "temp/acct/1234a.png".
            imgUrls[i] = this.fileUploadTemp + "/" + getAccountName(request) + "/" + fileName;
            // Every kept file has a dot, so lastIndexOf is non-negative here. The name is the part
            // before the dot and the type is the part from it.
            imgNames[i] = fileName.substring(0, fileName.lastIndexOf("."));
            imgTypes[i] = fileName.substring(fileName.lastIndexOf("."));
        }
        // The three arrays are index-aligned, so entry i in each describes the same file.
        JsonObject obj = new JsonObject();
        obj.add("imgUrls", new JsonParser().parse(new Gson().toJson(imgUrls,
                String[].class)));
        obj.add("imgNames", new JsonParser().parse(new Gson().toJson(imgNames,
                String[].class)));
        obj.add("imgTypes", new JsonParser().parse(new Gson().toJson(imgTypes,
                String[].class)));
        response.getWriter().print(obj.toString());
    }

    private void updataImgName(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        response.getWriter().print(getParams(request));
    }

    private String getParams(HttpServletRequest request) {
        // Long.parseLong throws NumberFormatException for a missing or non-numeric categoryId or
        // AdGroupId. service catches and prints it, and the response stays empty.
        Long categoryId = Long.parseLong(request.getParameter("categoryId"));
        Long AdGroupId = Long.parseLong(request.getParameter("AdGroupId"));
        String startTime = request.getParameter("startTime");
        String endTime = request.getParameter("endTime");
        File file = new File(this.getSavePath(getAccountName(request)));
        // Lists every file in the account folder, not only images, and reports server file system
        // paths rather than URLs.
        File[] files = file.listFiles();
        String[] imgPathUrl = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            imgPathUrl[i] = files[i].getPath();
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("categoryId", categoryId);
        obj.addProperty("AdGroupId", AdGroupId);
        obj.addProperty("startTime", startTime);
        obj.addProperty("endTime", endTime);
        obj.add("imgPath", new JsonParser().parse(new Gson().toJson(
                imgPathUrl, String[].class)));
        return obj.toString();
    }

    /**
     * Only prints the given url and params to standard output.
     */
    public void saveImg(HttpServletRequest request,
            HttpServletResponse response, String url, String params)
            throws ServletException, IOException {
        System.out.println("url: " + url);
        System.out.println("params: " + params);

    }

    /**
     * Filters like AbstractUploadServlet.filterFile. Null input gives an empty array, and an empty
     * type list returns the input. Otherwise it keeps files whose exact dotted extension is
     * listed, once per matching entry.
     */
    public File[] filterFile(File[] files, String[] fileType) {
        String fileName = "";
        String type = "";
        List<File> fileList;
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
