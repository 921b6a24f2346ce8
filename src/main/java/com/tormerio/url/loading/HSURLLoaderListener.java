/*
 * Callbacks through which HSURLLoader reports the outcome of each request.
 */
package com.tormerio.url.loading;

public interface HSURLLoaderListener 
{
	public void urlLoaderDidFinishLoading(HSURLLoader urlloader);
	public void didFailWithError(HSURLLoader urlloader, Exception e);
}
