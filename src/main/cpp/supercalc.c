/* NativeBridge's native side: one parser reads the keypad's text into a polynomial in x for all five
 * functions. Input that can't be taken throws IllegalArgumentException. */
#include <jni.h>
#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXD 32
#define EPS 1e-9

typedef struct { double c[MAXD + 1]; } Poly;

static const char *s;   /* where the parser reads */
static int letters;     /* 0: none may stand; 'x': x is the variable; 1: each letter is vals[] */
static double vals[26];
static jmp_buf fail;
static char out[4096];

static void error(void) { longjmp(fail, 1); }

static int degree(const Poly *p) {
    int d = MAXD;
    while (d > 0 && fabs(p->c[d]) < EPS) d--;
    return d;
}

static Poly constant(double v) { Poly p = {{v}}; return p; }

static Poly add(Poly a, Poly b, double k) {
    for (int i = 0; i <= MAXD; i++) a.c[i] += k * b.c[i];
    return a;
}

static Poly mul(Poly a, Poly b) {
    Poly r = constant(0);
    int da = degree(&a), db = degree(&b);
    if (da + db > MAXD) error();
    for (int i = 0; i <= da; i++)
        for (int j = 0; j <= db; j++) r.c[i + j] += a.c[i] * b.c[j];
    return r;
}

static Poly expr(void), unary(void);

static Poly primary(void) {
    Poly p = constant(0);
    char *end;
    if (*s == '(') {
        s++;
        p = expr();
        if (*s++ != ')') error();
    } else if (*s >= 'a' && *s <= 'z') {
        if (letters == 'x' && *s == 'x') p.c[1] = 1;
        else if (letters == 1) p.c[0] = vals[*s - 'a'];
        else error();
        s++;
    } else {
        p.c[0] = strtod(s, &end);
        if (end == s || end != s + strspn(s, "0123456789.")) error();
        s = end;
    }
    return p;
}

static Poly power(void) {
    Poly b = primary();
    if (*s != '^') return b;
    s++;
    Poly e = unary();
    double n = e.c[0];
    if (degree(&e) > 0) error();
    if (degree(&b) == 0) return constant(pow(b.c[0], n));
    if (n < 0 || n != floor(n) || n > MAXD) error();
    Poly r = constant(1);
    while (n-- > 0) r = mul(r, b);
    return r;
}

static Poly unary(void) {
    if (*s != '-' && *s != '+') return power();
    double k = *s++ == '-' ? -1 : 1;
    return add(constant(0), unary(), k);
}

static Poly term(void) {
    Poly p = unary();
    while (*s == '*' || *s == '/') {
        char op = *s++;
        Poly q = unary();
        if (op == '*') p = mul(p, q);
        else if (degree(&q) > 0 || q.c[0] == 0) error();
        else p = add(constant(0), p, 1 / q.c[0]);
    }
    return p;
}

static Poly expr(void) {
    Poly p = term();
    while (*s == '+' || *s == '-') {
        double k = *s++ == '-' ? -1 : 1;
        p = add(p, term(), k);
    }
    return p;
}

static Poly parse(const char *text) {
    s = text;
    Poly p = expr();
    if (*s) error();
    for (int i = 0; i <= MAXD; i++) if (!isfinite(p.c[i])) error();
    return p;
}

/* left - right of an equation or inequality, split where its sign stood. */
static Poly difference(const char *left, const char *right) { return add(parse(left), parse(right), -1); }

/* Shortest decimal up to 10 significant digits, never -0. */
static const char *number(double v) {
    static char buf[4][32];
    static int k;
    char *b = buf[k++ % 4];
    snprintf(b, 32, "%.10g", v);
    return strcmp(b, "-0") ? b : "0";
}

static double value(const Poly *p, double x) {
    double v = 0;
    for (int i = degree(p); i >= 0; i--) v = v * x + p->c[i];
    return v;
}

/* Real roots in ascending order: p changes sign between its derivative's roots or touches 0 at one. */
static int roots(const Poly *p, double *r) {
    int d = degree(p), n = 0, k;
    if (d == 0) return 0;
    Poly dp = constant(0);
    double pts[MAXD + 2], bound = 1;
    for (int i = 0; i < d; i++) bound += fabs(p->c[i] / p->c[d]), dp.c[i] = (i + 1) * p->c[i + 1];
    pts[0] = -bound;
    k = 1 + roots(&dp, pts + 1);
    pts[k++] = bound;
    for (int i = 0; i + 1 < k; i++) {
        double a = pts[i], b = pts[i + 1], fa = value(p, a), fb = value(p, b);
        if (i > 0 && fabs(fa) < EPS) r[n++] = a;
        else if (fa * fb < 0 && fabs(fb) >= EPS) {
            for (int j = 0; j < 200; j++) {
                double m = (a + b) / 2, fm = value(p, m);
                if ((fm < 0) == (fa < 0)) a = m; else b = m;
            }
            r[n++] = fabs(a) < EPS ? 0 : a;
        }
    }
    return n;
}

static const char *evaluate(char *text) {
    letters = 0;
    return number(parse(text).c[0]);
}

static const char *simplify(char *text) {
    letters = 'x';
    Poly p = parse(text);
    int d = degree(&p);
    char *o = out;
    for (int i = d; i >= 0; i--) {
        double c = p.c[i];
        if (d > 0 && fabs(c) < EPS) continue;
        if (c < 0) *o++ = '-'; else if (o > out) *o++ = '+';
        if (fabs(c) != 1 || i == 0) o += sprintf(o, i ? "%s*" : "%s", number(fabs(c)));
        if (i) o += sprintf(o, i > 1 ? "x^%d" : "x", i);
    }
    return out;
}

static const char *solveEquation(char *text) {
    char *eq = strchr(text, '=');
    if (!eq) error();
    *eq = 0;
    letters = 'x';
    Poly p = difference(text, eq + 1);
    double r[MAXD];
    int n = roots(&p, r);
    if (degree(&p) == 0 && fabs(p.c[0]) < EPS) return "x — любое число";
    if (n == 0) return "Нет решений";
    char *o = out;
    for (int i = 0; i < n; i++) o += sprintf(o, "%sx = %s", i ? "; " : "", number(r[i]));
    return out;
}

/* A coefficient is the change of left - right as its letter goes from 0 to 1; a point off those
 * tells whether the equation is linear. */
static const char *solveSystem(char *text) {
    double m[26][27];
    int n = 0, k = 0, cols[26], rank = 0;
    for (int j = 0; j < 26; j++) if (strchr(text, 'a' + j)) cols[k++] = j;
    if (!k) error();
    letters = 1;
    for (char *e = strtok(text, ";"); e; e = strtok(NULL, ";"), n++) {
        char *sign = strchr(e, '=');
        if (!sign || n == 26) error();
        *sign++ = 0;
        memset(vals, 0, sizeof vals);
        double f0 = difference(e, sign).c[0], lin = f0;
        for (int j = 0; j < k; j++) {
            vals[cols[j]] = 1;
            m[n][j] = difference(e, sign).c[0] - f0;
            vals[cols[j]] = 0;
        }
        for (int j = 0; j < k; j++) lin += m[n][j] * (vals[cols[j]] = 1.7 + 0.37 * j);
        if (fabs(difference(e, sign).c[0] - lin) > EPS * (1 + fabs(lin))) error();
        m[n][k] = -f0;
    }
    /* Gauss-Jordan; a pivot among the constants means no solution. */
    for (int j = 0; j <= k && rank < n; j++) {
        int best = rank;
        for (int i = rank; i < n; i++) if (fabs(m[i][j]) > fabs(m[best][j])) best = i;
        if (fabs(m[best][j]) < EPS) continue;
        if (j == k) return "Нет решений";
        for (int c = 0; c <= k; c++) { double t = m[rank][c]; m[rank][c] = m[best][c]; m[best][c] = t; }
        for (int i = 0; i < n; i++)
            for (int c = k; c >= j && i != rank; c--) m[i][c] -= m[i][j] / m[rank][j] * m[rank][c];
        rank++;
    }
    if (rank < k) return "Бесконечно много решений";
    char *o = out;
    for (int j = 0; j < k; j++) o += sprintf(o, "%s%c = %s", j ? "; " : "", 'a' + cols[j], number(m[j][k] / m[j][j]));
    return out;
}

/* Pieces in order: the interval before the first root, the root, the interval after it...; a run
 * of pieces in the set prints as one interval. */
static const char *solveInequality(char *text) {
    size_t op = strcspn(text, "<>");
    if (!text[op]) error();
    int strict = text[op + 1] != '=', less = text[op] == '<', in[2 * MAXD + 1], run = -1;
    text[op] = 0;
    letters = 'x';
    Poly p = difference(text, text + op + 2 - strict);
    double r[MAXD];
    int n = roots(&p, r);
    for (int i = 0; i <= 2 * n; i++) {
        double x = i % 2 ? r[i / 2] : n == 0 ? 0 : i == 0 ? r[0] - 1 : i == 2 * n ? r[n - 1] + 1
                 : (r[i / 2 - 1] + r[i / 2]) / 2, v = value(&p, x);
        in[i] = i % 2 || fabs(v) < EPS ? !strict : less == (v < 0);
    }
    char *o = out + sprintf(out, "x ∈ ");
    for (int i = 0; i <= 2 * n; i++) {
        if (in[i] && run < 0) run = i;
        if (!in[i] || (i < 2 * n && in[i + 1])) continue;
        if (o[-1] != ' ') o += sprintf(o, " ∪ ");
        if (run == i && i % 2) o += sprintf(o, "{%s}", number(r[i / 2]));
        else o += sprintf(o, "%s%s; %s%s", run % 2 ? "[" : "(", run == 0 ? "-∞" : number(r[(run - 1) / 2]),
                          i == 2 * n ? "+∞" : number(r[i / 2]), i % 2 ? "]" : ")");
        run = -1;
    }
    return o[-1] == ' ' ? "Нет решений" : out;
}

static jstring run(JNIEnv *env, jstring text, const char *(*function)(char *)) {
    const char *in = (*env)->GetStringUTFChars(env, text, NULL), *res = NULL;
    char *copy = strdup(in);
    (*env)->ReleaseStringUTFChars(env, text, in);
    if (!setjmp(fail)) res = function(copy);
    free(copy);
    if (res) return (*env)->NewStringUTF(env, res);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "bad input");
    return NULL;
}

#define ENTRY(name) JNIEXPORT jstring JNICALL Java_ru_norrofen_supercalc_NativeBridge_##name( \
    JNIEnv *env, jobject self, jstring text) { return run(env, text, name); }

ENTRY(evaluate)
ENTRY(simplify)
ENTRY(solveEquation)
ENTRY(solveSystem)
ENTRY(solveInequality)
