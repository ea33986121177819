package com.beldetia.opcenter;

/** The op service app: its op-console and game-server connection. */
interface IOpService {
	void setContentId(String contentId);
	boolean isOpConsoleServerConnected();
	String getOpConsoleServerAddress();
	boolean hasBoundGameServer();
	boolean isBoundGameServerOnline();
	String getBoundGameServerAddress();
	String getBoundGameServerGameID();
	String getBoundGameServerUUID();
}
