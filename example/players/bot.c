/* C player of the example game: steps by 2, and tells its position on stderr */
#include <stdio.h>

int main(void)
{
    int id, position, i;
    char line[256];

    if (!fgets(line, sizeof line, stdin) || sscanf(line, "%d", &id) != 1)
        return 1;
    while (fgets(line, sizeof line, stdin)) {
        char *p = line;
        int n = 0;
        for (i = 0; i <= id && sscanf(p, "%d%n", &position, &n) == 1; i++)
            p += n;
        fprintf(stderr, "at %d\n", position);
        printf("2\n");
        fflush(stdout);
    }
    return 0;
}
