/*
 * Holds the details of one uploaded file as five string properties, each with a plain getter and
 * setter that check nothing, so any value, null included, is stored and returned as given.
 */
package com.velrivel.ads.platform.backend.servlet;

/**
 * 上传文件信息记录
 */
public class FileInfo {

    private String filePath; // 文件存储路径及文件名
    /**
     * Kept as text, not a number, so whoever fills it decides the formatting and nothing here
     * converts or rounds it.
     */
    private String fileSize; // 文件大小，单位 M
    private String fileType; // 文件类型
    private String fileName; // 上传文件名称
    private String exlTitle; // Excel 文件的第一行标题

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getExlTitle() {
        return exlTitle;
    }

    public void setExlTitle(String exlTitle) {
        this.exlTitle = exlTitle;
    }
}
