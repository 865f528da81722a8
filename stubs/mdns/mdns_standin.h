/*
 * Stand-in for the device's mDNS / DNS-SD service (the multicast DNS responder and its client
 * library) that the Bonjour JNI code in src/main/c/cfnative.c talks to. See mdns_standin.c.
 */
#ifndef MDNS_STANDIN_H
#define MDNS_STANDIN_H

/* Error codes; BonjourException.messageForCode knows the same ones. */
#define MDNS_OK 0
#define MDNS_ERR_BAD_PARAM 1
#define MDNS_ERR_NO_MEMORY 2

typedef struct mdns_ref mdns_ref;

typedef void (*mdns_browse_cb)(void *ctx, int add, const char *type, const char *name, const char *domain);
typedef void (*mdns_register_cb)(void *ctx, const char *name);
typedef void (*mdns_resolve_cb)(void *ctx, const char *host, int port, const unsigned char *txt, int txt_len);
typedef void (*mdns_addr_cb)(void *ctx, const char *addr, int ttl);

/* wake is called, on any thread, whenever replies wait for mdns_process. */
void mdns_init(void (*wake)(void));
/* Hands the waiting replies to their callbacks on the calling thread. */
void mdns_process(void);

int mdns_browse(mdns_ref **ref, const char *type, const char *domain, mdns_browse_cb cb, void *ctx);
int mdns_register(mdns_ref **ref, const char *type, const char *name, int port,
		const unsigned char *txt, int txt_len, mdns_register_cb cb, void *ctx);
int mdns_resolve(mdns_ref **ref, const char *type, const char *name, const char *domain, mdns_resolve_cb cb, void *ctx);
int mdns_get_addr(mdns_ref **ref, const char *host, mdns_addr_cb cb, void *ctx);
/* Ends the operation and frees ref; a registration leaves every browse of its type. */
void mdns_stop(mdns_ref *ref);

#endif
