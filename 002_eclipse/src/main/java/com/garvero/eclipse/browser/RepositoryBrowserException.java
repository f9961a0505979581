/*
 * Browser-level exception based on LegacyException. Nodes use it to wrap repository and option
 * failures while keeping the cause.
 */
package com.garvero.eclipse.browser;

import com.garvero.cedarbridge.LegacyException;

public class RepositoryBrowserException extends LegacyException
{
    public RepositoryBrowserException(String description)
    {
        super(description);
    }

    public RepositoryBrowserException(String descr, Throwable _ex)
    {
        super(descr, _ex);
    }

    public RepositoryBrowserException(Throwable _ex)
    {
        super(_ex);
    }
}
