/*
 * Stand-in for MjSip's client transaction, which no registry serves: a thin wrapper over a
 * JAIN-SIP client transaction.
 */
package org.zoolu.sip.transaction;

import javax.sip.ClientTransaction;

public class TransactionClient {

    private final ClientTransaction transaction;

    public TransactionClient(ClientTransaction transaction) {
        this.transaction = transaction;
    }
}
