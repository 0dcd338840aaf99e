/*
 * Handles file uploads for the back end, switching on the request's action parameter. Files can be
 * saved and recorded in a list, listed as JSON, deleted one by one, or cleared per session. Single
 * images can be saved with their URL and dimensions returned, and keyword files can be saved with
 * a path starting at the tmp folder. Uploads are filed under the temp folder, then the session
 * identity, then a month-day-hour stamp. The list, delete and clear actions find the caller's own
 * records by looking for that identity as a path segment. For each recorded upload, the first row
 * of its first sheet is read as a title line.
 */
package com.velrivel.ads.platform.backend.servlet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.smartxls.WorkBook;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * 上传处理类。
 * 上传临时文件地址可通过初始化参数 file_upload_temp 指定，
 * 此地址以系统布署文件夹真实路径为基础的相对路径。
 */
public class ImgUploadServlet
  extends AbstractUploadServlet
{
  private static final long serialVersionUID = 1L;
  private static final String FILE_UPLOAD_TEMP = "file_upload_temp";
  
  private String fileUploadTemp;

  public ImgUploadServlet()
  {
    // Kept unless the file_upload_temp init parameter is given and non-empty.
    this.fileUploadTemp = "defaultTempFile";
  }
  
  public void init(ServletConfig config)
    throws ServletException
  {
    String temp = config.getInitParameter(FILE_UPLOAD_TEMP);
    if((temp != null) && (!temp.equals(""))) {
      this.fileUploadTemp = temp;
    }
    // The temp folder is set before the parent's init runs.
    super.init(config);
  }
  /**
   * One list held by the servlet instance, so it collects records from every session; readers
   * filter by the session segment in each path.
   */
  private List<FileInfo> uploadfile = new ArrayList<FileInfo>();

  public void execute()
    throws Exception
  {
    getRequest().setCharacterEncoding("utf-8");
	getResponse().setCharacterEncoding("utf-8");
	// A request with no action gets no response body, only a console line.
	if( getRequest().getParameter("action") == null ){
		System.out.println("action is null");
	}else if(getRequest().getParameter("action").equals("picUpLoad")){
		//得到上传信息记录。
		FileInfo fileInfo = new FileInfo();
	    //上传文件存储路径 及文件名
	    fileInfo.setFilePath(saveFile(getSavePath(), System.currentTimeMillis()+"_"+getFileName()).getPath());
	    //得到上传文件大小 
	    fileInfo.setFileSize(getFileSize() + "");
	    //得到文件类型
	    fileInfo.setFileType(getFileType());
	    //得到上传文件名称
	    fileInfo.setFileName(getFileName());
	    
	    //得到第一标题
	    String exlTitle = getXlsTitle(fileInfo.getFilePath(), getFileType());
	    // The title is read for every recorded upload; only .xls and .xlsx files are actually
	    // parsed as workbooks.
	    fileInfo.setExlTitle(exlTitle);
	    //将文件添加到上传文件列表里面
	    uploadfile.add(fileInfo);
		getResponse().getWriter().print("OK");
	}/*=== getUpLoadPic 获取上传信息==*/
	else if(getRequest().getParameter("action").equals("getUpLoadPic")){
		getResponse().getWriter().print(getCurrIdentityTempFile());
	}
	/*==== deleteImg 删除图片=====*/
	else if(getRequest().getParameter("action").equals("deleteImg")){
		deleteImg(getRequest().getParameter("imgUrl"));
	}
	/*===clearImg 清空=*/
	else if(getRequest().getParameter("action").equals("clearImg")){
		clearImg();
		getResponse().getWriter().print("OK");
	}
	/*==== oneUpLoad 单个图片上传，返回地址及宽高==*/	
	else if(getRequest().getParameter("action").equals("oneUpLoad")){
		
		File file = saveFile(getSavePath()+File.separator+"one", System.currentTimeMillis()+"_"+getFileName());
		String imgurl = file.getPath();
		// Cuts the path to start at the context path by stepping back one character before the
		// match, e.g. context /ads and path /srv/ads/tmp/x.png give /ads/tmp/x.png.
		imgurl = imgurl.substring(imgurl.indexOf(getRequest().getContextPath().substring(1))-1);
		// Turns Windows separators into URL slashes.
		imgurl = imgurl.replaceAll("\\\\", "\\/");
    	BufferedImage buff = ImageIO.read(file);
    	// The reply is a single-quoted object with the keys imgurl, height and width.
    	String returnjson = "{'imgurl':'"+imgurl+"','height':'"+buff.getHeight()+"','width':'"+buff.getWidth()+"'}";
    	getResponse().getWriter().print(returnjson);
	}/*=== keywords 上传文件，返回 \tmp\ 起的路径===*/
	else if(getRequest().getParameter("action").equals("keywords")){
		getRequest().setCharacterEncoding("utf-8");
		getResponse().setCharacterEncoding("utf-8");
		File file = saveFile(getSavePath()+File.separator+"one", System.currentTimeMillis()+"_"+getFileName());
		String fileUrl = file.getPath();
		getResponse().getWriter().print(fileUrl.substring(fileUrl.lastIndexOf(File.separator+"tmp"+File.separator)));
	}
	else{
		System.out.println("no action ");
	}
	  
  }
  /**
   * 清空当前会话的上传信息
   */
  private void clearImg(){
	  // Matches are gathered first and removed after the loop, so the list is not changed while it
	  // is being indexed.
	  List<FileInfo> removeList = new ArrayList<FileInfo>();
	  for(int i=0;i<uploadfile.size();i++){
		  FileInfo fileInfo = uploadfile.get(i);
		  if(fileInfo.getFilePath().indexOf(File.separator+getSessionIdentity()+File.separator)>=0){
			  removeList.add(fileInfo);
			 // The record is dropped even if the file could not be deleted.
			 new File(fileInfo.getFilePath()).delete();
		  }
	  }
	  uploadfile.removeAll(removeList);
  }
  
  // 部署路径\临时目录\会话标识\月日时
  private String getSavePath(){
	  // MMddhh uses the 12-hour clock, so 5 March at 14:00 gives 030502, the same folder as 02:00
	  // that day.
	  String savePath = getServletContext().getRealPath("/")+fileUploadTemp+File.separator+super.getSessionIdentity()+File.separator+new SimpleDateFormat("MMddhh").format(new Date());
	  return savePath;
  }
  
  private String getCurrIdentityTempFile() throws IOException{
	  // A first pass counts this session's records so the arrays below fit exactly; the second
	  // pass fills them in list order.
	  int size = 0;
	  for(int i=0;i<uploadfile.size();i++){
		  FileInfo fileInfo = uploadfile.get(i);
		  if(fileInfo.getFilePath().indexOf(File.separator+super.getSessionIdentity()+File.separator)>=0){
			  size++;
		  }
	  }
	  String[] imgUrls = new String[size];
	  String[] imgNames = new String[size];
	  String[] imgSize = new String[size];
	  String[] imgTypes = new String[size];
	  String[] exlTitle = new String[size];
	  int j=0;
	  for(int i=0;i<uploadfile.size();i++){
		  FileInfo fileInfo = uploadfile.get(i);
		  if(fileInfo.getFilePath().indexOf(File.separator+super.getSessionIdentity()+File.separator)<0){
			  continue;
		  }
		  imgNames[j] = fileInfo.getFileName();
		  imgTypes[j] = fileInfo.getFileType();
		  // Sends the path from the last tmp segment on, in the same form that deleteImg matches
		  // by suffix.
		  imgUrls[j] = fileInfo.getFilePath().substring(fileInfo.getFilePath().lastIndexOf(File.separator+"tmp"+File.separator));
		  imgSize[j] = fileInfo.getFileSize();
		  exlTitle[j] = fileInfo.getExlTitle();
		 j++;
	  }
	  JsonObject obj = new JsonObject();
	  // Each array becomes a JSON array under its own key, so entries at the same index describe
	  // the same file.
	  obj.add("imgUrls",new JsonParser().parse(new Gson().toJson(imgUrls, String[].class)));
	  obj.add("imgNames",new JsonParser().parse(new Gson().toJson(imgNames, String[].class)));
	  obj.add("imgTypes",new JsonParser().parse(new Gson().toJson(imgTypes, String[].class)));
	  obj.add("imgSizes",new JsonParser().parse(new Gson().toJson(imgSize, String[].class)));
	  obj.add("exlTitle",new JsonParser().parse(new Gson().toJson(exlTitle, String[].class)));
	  return obj.toString();
  }
  /**
   * 删除单个图片
   */
  public void deleteImg(String imgUrl) throws IOException{
	  // The client sends slash-separated URLs; they are turned into local separators before the
	  // suffix match.
	  imgUrl = imgUrl.replace("/", File.separator);
	  
	  for(int i=0;i<uploadfile.size();i++){
		  FileInfo fileInfo = uploadfile.get(i);
		  if(fileInfo.getFilePath().indexOf(File.separator+getSessionIdentity()+File.separator)>=0 && fileInfo.getFilePath().endsWith(imgUrl)){
			  boolean result = new File(fileInfo.getFilePath()).delete();
			  if(result) {
				  // A record is removed only when its file was really deleted; the index steps
				  // back so the next record is not skipped.
				  uploadfile.remove(i);
				  i--;
			  }
		  }
	  }
	  System.out.println("success");
  }
  
  
  /**
   * 获得第一行标题
   */
	public String getXlsTitle(String filePath,String fileType) throws Exception{
		WorkBook workBook = new WorkBook();
		FileInputStream stream = new FileInputStream(filePath);
		try{
			if(fileType.equals(".xls")){
				workBook.read(stream);
			}else if(fileType.equals(".xlsx")){
				workBook.readXLSX(stream);
			}
		}finally{
			stream.close();
		}
		workBook.setSheet(0);
		StringBuffer sb = new StringBuffer();
		// getLastCol is inclusive. Blank cells are skipped, so cells "Name", "", "Price" give
		// "Name,Price".
		for (int i= 0;i <= workBook.getLastCol();i++){
			if( workBook.getText(0, i).length() != 0){
				if( sb.length() == 0){
					sb.append( workBook.getText(0, i) );
				}else{
					sb.append( ","+workBook.getText(0, i));
				}
			}
		}
		return sb.toString();
	}
}
