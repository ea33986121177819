/*
 * Stand-in for the op service app com.beldetia.opservice, a host that can't be had here: an
 * IOpService binder whose state its caller sets. Compiled into the tests of client, since it
 * implements client's IOpService.
 */
package com.beldetia.opservice;

import com.beldetia.opcenter.IOpService;

public class OpServiceHost extends IOpService.Stub {
    public String contentId;
    public boolean consoleConnected;
    public String consoleAddress = "";
    public boolean hasGameServer;
    public boolean gameServerOnline;
    public String gameServerAddress = "";
    public String gameServerGameId = "";
    public String gameServerUUID = "";

    @Override
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public boolean isOpConsoleServerConnected() {
        return consoleConnected;
    }

    @Override
    public String getOpConsoleServerAddress() {
        return consoleAddress;
    }

    @Override
    public boolean hasBoundGameServer() {
        return hasGameServer;
    }

    @Override
    public boolean isBoundGameServerOnline() {
        return gameServerOnline;
    }

    @Override
    public String getBoundGameServerAddress() {
        return gameServerAddress;
    }

    @Override
    public String getBoundGameServerGameID() {
        return gameServerGameId;
    }

    @Override
    public String getBoundGameServerUUID() {
        return gameServerUUID;
    }
}
