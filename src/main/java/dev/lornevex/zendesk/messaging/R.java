package dev.lornevex.zendesk.messaging;

public final class R {
  private R() {}
}
