# Python3 player of the example game: steps by 3 while behind the leader, else by 1
import sys

my_id = int(input())
while True:
    positions = [int(p) for p in input().split()]
    step = 3 if positions[my_id] < max(positions) else 1
    print(f"at {positions[my_id]}, step {step}", file=sys.stderr)
    print(step, flush=True)
