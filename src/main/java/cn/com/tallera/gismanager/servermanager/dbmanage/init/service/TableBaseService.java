/*
 * Spring service that holds an injected TableMapper; it declares no methods of its own.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.init.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.init.dao.TableMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TableBaseService {

  @Autowired
  TableMapper tableMapper;

}
