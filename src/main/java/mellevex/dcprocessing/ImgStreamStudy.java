/*
 * Pairs a study UID with the cache location that is built from it when the object is constructed.
 */
package mellevex.dcprocessing;

import mellevex.util.RepositoryHandler;

class ImgStreamStudy {
	public String studyuid;
	public String cachePath;
	
	public ImgStreamStudy(String studyuid_) {
		studyuid = studyuid_;
		cachePath = RepositoryHandler.createLocation(RepositoryHandler.CACHE, studyuid, false);
	}
}
