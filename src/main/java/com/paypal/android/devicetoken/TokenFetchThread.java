/*
 * Runs forever in the background, checking the token manager's shared state every 100 ms and
 * acting on two codes: 8 reads a saved device reference token from a private file and passes it to
 * the PayPal singleton, or reports failure; 12 asks the manager to request a new token.
 */
package com.paypal.android.devicetoken;

import com.paypal.android.MECL.PayPal;

import java.io.FileInputStream;

final class TokenFetchThread extends Thread
{
    private DeviceTokenManager tokenManager;
    
    TokenFetchThread(final DeviceTokenManager tokenManager) {
        this.tokenManager = tokenManager;
    }
    
    @Override
    public final void run() {
        // Polls the manager's state and handles pending requests
        while (true) {
            switch (this.tokenManager.state) {
                case 8: {
                    // The state is reset to -1 before the work, so each request is handled once
                    // and a new state set during handling is picked up on a later pass.
                    this.tokenManager.setState(-1);
                    if (this.tokenManager.hasStoredToken()) {
                        try {
                            final FileInputStream tokenInput = PayPal.getInstance().getParentContext().openFileInput("DeviceReferenceToken");
                            final byte[] token = new byte[tokenInput.available()];
                            tokenInput.read(token);
                            tokenInput.close();
                            PayPal.getInstance().receivedDeviceReferenceToken(new String(token));
                            break;
                        }
                        catch (Throwable t) {
                            // Any throwable here, including a failed read, reports failure instead
                            // of ending the thread.
                            PayPal.getInstance().couldNotFetchDeviceReferenceToken();
                            t.printStackTrace();
                        }
                        break;
                    }
                    PayPal.getInstance().couldNotFetchDeviceReferenceToken();
                    break;
                }
                case 12: {
                    this.tokenManager.setState(-1);
                    this.tokenManager.requestDeviceToken();
                    break;
                }
            }
            try {
                // An interrupt only prints its trace, so the loop keeps polling.
                Thread.sleep(100L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
