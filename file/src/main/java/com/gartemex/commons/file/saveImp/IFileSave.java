package com.gartemex.commons.file.saveImp;

import java.io.InputStream;

public interface IFileSave {
    /**
     * 
     * @Description: 上传文件
     * @param in
     * @param fileName
     */
	String uploadFile(InputStream in, String fileName);


}
