/*
 * Stand-in for the device's mDNS / DNS-SD service (the multicast DNS responder and its client
 * library) that the Bonjour JNI code in src/main/c/cfnative.c talks to. It is an in-process
 * registry instead of the network: a registered service (type, name, domain "local.", port, TXT
 * record) is found by every browse of its type, with an add event, and with a remove event once
 * its registration stops; a resolve answers with this machine's host name, the port and the TXT
 * record, and an address lookup of that host answers 127.0.0.1. Replies are queued and handed
 * to the callbacks by mdns_process, on the thread that calls it.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#include "mdns_standin.h"

enum { BROWSE, REGISTER, RESOLVE, ADDR };

struct mdns_ref
{
	int kind;
	char type[128];		/* "_http._tcp." */
	char name[256];		/* service name, or the host name of an address lookup */
	char domain[256];	/* "local." for a registration */
	int port;
	unsigned char *txt;
	int txt_len;
	mdns_browse_cb browse;
	mdns_register_cb registered;
	mdns_resolve_cb resolved;
	mdns_addr_cb address;
	void *ctx;
	struct mdns_ref *next;
};

/* One reply for ref "to"; type, name, port and TXT record are copied from the service. */
struct event
{
	struct mdns_ref *to;
	int add;
	char type[128];
	char name[256];
	int port;
	unsigned char *txt;
	int txt_len;
	struct event *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct mdns_ref *refs;
static struct event *events;
static int queued;
static void (*wake_hook)(void);
static char host[300];

static int same(const char *a, const char *b)
{
	return strcasecmp(a, b) == 0;
}

/* Accepts "_service._tcp" or "_service._udp", with or without the final dot. */
static int set_type(struct mdns_ref *ref, const char *type)
{
	size_t n = type != NULL ? strlen(type) : 0;

	if(n > 0 && type[n - 1] == '.')
	{
		--n;
	}
	if(n < 7 || n >= sizeof ref->type - 1 || type[0] != '_' || memchr(type, '.', n - 5) != NULL ||
			(strncasecmp(type + n - 5, "._tcp", 5) != 0 && strncasecmp(type + n - 5, "._udp", 5) != 0))
	{
		return MDNS_ERR_BAD_PARAM;
	}
	memcpy(ref->type, type, n);
	strcpy(ref->type + n, ".");
	return MDNS_OK;
}

/* No domain means "local."; a domain is stored with its final dot. */
static int set_domain(struct mdns_ref *ref, const char *domain)
{
	size_t n;

	if(domain == NULL || domain[0] == '\0')
	{
		domain = "local.";
	}
	n = strlen(domain);
	if(n >= sizeof ref->domain - 1)
	{
		return MDNS_ERR_BAD_PARAM;
	}
	strcpy(ref->domain, domain);
	if(domain[n - 1] != '.')
	{
		strcpy(ref->domain + n, ".");
	}
	return MDNS_OK;
}

/* A service name is one DNS label: at most 63 bytes. */
static int set_name(struct mdns_ref *ref, const char *name)
{
	if(name == NULL || strlen(name) > 63)
	{
		return MDNS_ERR_BAD_PARAM;
	}
	strcpy(ref->name, name);
	return MDNS_OK;
}

static int new_ref(struct mdns_ref **out, int kind, void *ctx)
{
	*out = calloc(1, sizeof **out);
	if(*out == NULL)
	{
		return MDNS_ERR_NO_MEMORY;
	}
	(*out)->kind = kind;
	(*out)->ctx = ctx;
	return MDNS_OK;
}

static int fail(struct mdns_ref *ref, int err)
{
	free(ref);
	return err;
}

/* Called with the lock held. */
static void queue(struct mdns_ref *to, int add, const struct mdns_ref *service)
{
	struct event *ev = calloc(1, sizeof *ev);
	struct event **end = &events;

	if(ev == NULL)
	{
		return;
	}
	ev->to = to;
	ev->add = add;
	if(service != NULL)
	{
		strcpy(ev->type, service->type);
		strcpy(ev->name, service->name);
		ev->port = service->port;
		if(service->txt_len > 0 && (ev->txt = malloc(service->txt_len)) != NULL)
		{
			memcpy(ev->txt, service->txt, service->txt_len);
			ev->txt_len = service->txt_len;
		}
	}
	while(*end != NULL)
	{
		end = &(*end)->next;
	}
	*end = ev;
	queued = 1;
}

static void unlock_and_wake(void)
{
	int wake = queued;

	queued = 0;
	pthread_mutex_unlock(&lock);
	if(wake && wake_hook != NULL)
	{
		wake_hook();
	}
}

static struct mdns_ref *find_service(const char *type, const char *name, const char *domain)
{
	struct mdns_ref *s;

	for(s = refs; s != NULL; s = s->next)
	{
		if(s->kind == REGISTER && same(s->type, type) && same(s->name, name) && same(s->domain, domain))
		{
			return s;
		}
	}
	return NULL;
}

/* True when browse is a browse that finds service, a registered service. */
static int finds(const struct mdns_ref *browse, const struct mdns_ref *service)
{
	return browse->kind == BROWSE && service->kind == REGISTER && same(browse->type, service->type) && same(browse->domain, service->domain);
}

void mdns_init(void (*wake)(void))
{
	char name[256] = "";

	gethostname(name, sizeof name - 1);
	name[strcspn(name, ".")] = '\0';
	pthread_mutex_lock(&lock);
	wake_hook = wake;
	snprintf(host, sizeof host, "%s.local.", name[0] != '\0' ? name : "localhost");
	pthread_mutex_unlock(&lock);
}

void mdns_process(void)
{
	struct event *ev;

	pthread_mutex_lock(&lock);
	while((ev = events) != NULL)
	{
		/* The callback may stop its own ref, so only this copy of it is used. */
		struct mdns_ref to = *ev->to;

		events = ev->next;
		pthread_mutex_unlock(&lock);
		switch(to.kind)
		{
		case BROWSE:
			to.browse(to.ctx, ev->add, ev->type, ev->name, to.domain);
			break;
		case REGISTER:
			to.registered(to.ctx, ev->name);
			break;
		case RESOLVE:
			to.resolved(to.ctx, host, ev->port, ev->txt, ev->txt_len);
			break;
		case ADDR:
			to.address(to.ctx, "127.0.0.1", 120);
			break;
		}
		free(ev->txt);
		free(ev);
		pthread_mutex_lock(&lock);
	}
	pthread_mutex_unlock(&lock);
}

int mdns_browse(mdns_ref **out, const char *type, const char *domain, mdns_browse_cb cb, void *ctx)
{
	struct mdns_ref *ref, *s;
	int err;

	if((err = new_ref(&ref, BROWSE, ctx)) != MDNS_OK)
	{
		return err;
	}
	if((err = set_type(ref, type)) != MDNS_OK || (err = set_domain(ref, domain)) != MDNS_OK)
	{
		return fail(ref, err);
	}
	ref->browse = cb;
	pthread_mutex_lock(&lock);
	ref->next = refs;
	refs = ref;
	for(s = refs; s != NULL; s = s->next)
	{
		if(finds(ref, s))
		{
			queue(ref, 1, s);
		}
	}
	unlock_and_wake();
	*out = ref;
	return MDNS_OK;
}

/* No name registers under this machine's host name; a name already taken for the type gets " (2)", " (3)"... */
int mdns_register(mdns_ref **out, const char *type, const char *name, int port,
		const unsigned char *txt, int txt_len, mdns_register_cb cb, void *ctx)
{
	struct mdns_ref *ref, *s;
	char base[64];
	int err, i;

	if((err = new_ref(&ref, REGISTER, ctx)) != MDNS_OK)
	{
		return err;
	}
	if(name == NULL || name[0] == '\0')
	{
		snprintf(base, sizeof base, "%.*s", (int) strcspn(host, "."), host);
		name = base;
	}
	if((err = set_type(ref, type)) != MDNS_OK || (err = set_name(ref, name)) != MDNS_OK ||
			(err = set_domain(ref, NULL)) != MDNS_OK)
	{
		return fail(ref, err);
	}
	if(port < 0 || port > 65535 || txt_len < 0 || txt_len > 65535)
	{
		return fail(ref, MDNS_ERR_BAD_PARAM);
	}
	if(txt_len > 0)
	{
		if((ref->txt = malloc(txt_len)) == NULL)
		{
			return fail(ref, MDNS_ERR_NO_MEMORY);
		}
		memcpy(ref->txt, txt, txt_len);
	}
	ref->txt_len = txt_len;
	ref->port = port;
	ref->registered = cb;
	strcpy(base, ref->name);
	pthread_mutex_lock(&lock);
	for(i = 2; find_service(ref->type, ref->name, ref->domain) != NULL; ++i)
	{
		snprintf(ref->name, sizeof ref->name, "%s (%d)", base, i);
	}
	ref->next = refs;
	refs = ref;
	queue(ref, 1, ref);
	for(s = refs; s != NULL; s = s->next)
	{
		if(finds(s, ref) || (s->kind == RESOLVE && find_service(s->type, s->name, s->domain) == ref))
		{
			queue(s, 1, ref);
		}
	}
	unlock_and_wake();
	*out = ref;
	return MDNS_OK;
}

/* Answers once the service is registered, at once if it already is. */
int mdns_resolve(mdns_ref **out, const char *type, const char *name, const char *domain, mdns_resolve_cb cb, void *ctx)
{
	struct mdns_ref *ref, *s;
	int err;

	if((err = new_ref(&ref, RESOLVE, ctx)) != MDNS_OK)
	{
		return err;
	}
	if((err = set_type(ref, type)) != MDNS_OK || (err = set_name(ref, name)) != MDNS_OK ||
			(err = set_domain(ref, domain)) != MDNS_OK)
	{
		return fail(ref, err);
	}
	ref->resolved = cb;
	pthread_mutex_lock(&lock);
	ref->next = refs;
	refs = ref;
	if((s = find_service(ref->type, ref->name, ref->domain)) != NULL)
	{
		queue(ref, 1, s);
	}
	unlock_and_wake();
	*out = ref;
	return MDNS_OK;
}

/* Only this machine's host name has an address here: 127.0.0.1. */
int mdns_get_addr(mdns_ref **out, const char *name, mdns_addr_cb cb, void *ctx)
{
	struct mdns_ref *ref;
	int err;

	if((err = new_ref(&ref, ADDR, ctx)) != MDNS_OK)
	{
		return err;
	}
	if(name == NULL || strlen(name) >= sizeof ref->name)
	{
		return fail(ref, MDNS_ERR_BAD_PARAM);
	}
	strcpy(ref->name, name);
	ref->address = cb;
	pthread_mutex_lock(&lock);
	ref->next = refs;
	refs = ref;
	if(same(ref->name, host))
	{
		queue(ref, 1, NULL);
	}
	unlock_and_wake();
	*out = ref;
	return MDNS_OK;
}

void mdns_stop(mdns_ref *ref)
{
	struct mdns_ref **r, *s;
	struct event **e;

	pthread_mutex_lock(&lock);
	for(r = &refs; *r != NULL; r = &(*r)->next)
	{
		if(*r == ref)
		{
			*r = ref->next;
			break;
		}
	}
	for(e = &events; *e != NULL;)
	{
		if((*e)->to == ref)
		{
			struct event *ev = *e;

			*e = ev->next;
			free(ev->txt);
			free(ev);
		}
		else
		{
			e = &(*e)->next;
		}
	}
	for(s = refs; s != NULL; s = s->next)
	{
		if(finds(s, ref))
		{
			queue(s, 0, ref);
		}
	}
	unlock_and_wake();
	free(ref->txt);
	free(ref);
}
