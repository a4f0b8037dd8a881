package com.quarotor.chatsync;

public final class R {
  private R() {}
}
