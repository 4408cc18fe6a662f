/*
 * Spring component whose synchronizeServices method runs in a transaction that is rolled back on
 * any Exception; its body writes a warning-level log line marking the start of GIS service
 * synchronization.
 */
package cn.com.tallera.gismanager.servermanager.task;

import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AutoSynchronizeServicesTask {
	private static final Logger log = LoggerFactory.getLogger(AutoSynchronizeServicesTask.class);
	
	@Autowired
	GISManagerService gisManagerService;
	
	/**
	 * rollbackFor widens rollback beyond Spring's default of unchecked exceptions, so checked
	 * exceptions thrown from this method also roll back.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void synchronizeServices() {
		log.warn("### begin synchronize gis Services");
	}
}
