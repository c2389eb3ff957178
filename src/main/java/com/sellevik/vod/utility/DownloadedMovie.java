package com.sellevik.vod.utility;

/**
 * A movie item representing a piece of content.
 */
public class DownloadedMovie
{
	/**
	 * All values are kept as strings and shown unchanged by MovieListAdapter, so any formatting
	 * must happen before they are set.
	 */
	private String id;
	private String title;
	private String fileSize;
	private String runTime;
	private String expiryDate;
	private String filePath;
	/**
	 * This is a boxed Boolean, so it stays null until setLicensed is called.
	 */
	private Boolean licensed;
	private String thumbnailUrl;
	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}
	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}
	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getFileSize()
	{
		return fileSize;
	}
	public void setFileSize(String fileSize)
	{
		this.fileSize = fileSize;
	}
	public String getRunTime()
	{
		return runTime;
	}
	public void setRunTime(String runTime)
	{
		this.runTime = runTime;
	}
	public String getExpiryDate()
	{
		return expiryDate;
	}
	public void setExpiryDate(String expiryDate)
	{
		this.expiryDate = expiryDate;
	}
	public String getFilePath()
	{
		return filePath;
	}
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
	/**
	 * Returns the boxed value as stored. A caller that tests it in a condition unboxes it.
	 */
	public Boolean isLicensed()
	{
		return licensed;
	}
	public void setLicensed(Boolean licensed)
	{
		this.licensed = licensed;
	}
	/**
	 * @return the thumbnailUrl
	 */
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
	/**
	 * @param thumbnailUrl
	 *            the thumbnailUrl to set
	 */
	public void setThumbnailUrl(String thumbnailUrl)
	{
		this.thumbnailUrl = thumbnailUrl;
	}
}
