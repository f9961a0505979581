/*
 * Exception thrown throughout the repository API; each of its three constructors hands a
 * description, a description with a cause, or a cause alone to LegacyException.
 */
package com.garvero.cedarbridge.repository;

import com.garvero.cedarbridge.LegacyException;

//=============================================================
public class RepositoryException extends LegacyException {
//=============================================================
  public  RepositoryException(String description) { 
    super(description); 
  }

  public  RepositoryException(String descr, Throwable _ex) { 
    super(descr, _ex); 
  }

  public  RepositoryException(Throwable _ex) { 
    super(_ex); 
  }
}
