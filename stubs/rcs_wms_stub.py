#!/usr/bin/env python3
"""STAND-IN, not the real systems: plays the WMS and the shuttle control server (RCS) on 127.0.0.1
so that Simba's own code runs end to end on one machine. Python 3 standard library only.

RCS side: the robots of robots.json report their status; a pushed order moves the robot to the
order's actionNodeName within --order-seconds (it holds the load after a get, taskType 1, and drops
it after a put, taskType 2), and its idle time restarts when the order is done. Route lengths are
the distance between the nodes' X/Y/Z coordinates. The run mode is kept. It calls nobody back:
post the status callbacks to Simba yourself, as the README shows.
After a charging order (taskType 3) a robot stands on the charger, rgvDevStatus 13, and its battery
rises one point a second up to 100 until its next order; after any other order it reports 3 again.
robots.json may give a robot's starting rgvDevStatus (default 3), so that it starts on the charger.
A cancel that names no robot (a task no robot has yet) has nothing to stop and is answered with 200.
WMS side: every call is answered with code 200.
Every call except the robot status poll (five a second) is printed.

    python3 stubs/rcs_wms_stub.py [--port 18080] [--robots stubs/robots.json] [--order-seconds 3]
"""
import argparse
import json
import os
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
ROBOTS = {}
STATE = {"runMode": "normal"}
ARGS = None


def stamp(seconds):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(seconds))


def coordinates(node):
    found = re.match(r"X(-?\d+)Y(-?\d+)Z(-?\d+)", (node or "").split("-")[0])
    if not found:
        raise ValueError("not a node: %r" % node)
    return [int(v) for v in found.groups()]


def distance(start, dest):
    (x1, y1, z1), (x2, y2, z2) = coordinates(start), coordinates(dest)
    return abs(x1 - x2) + abs(y1 - y2) + 10 * abs(z1 - z2)  # a layer change costs a lifter ride


def load_robots(path):
    started = time.time() - 60  # idle for a minute already
    for item in json.load(open(path)):
        ROBOTS[item["robotName"]] = dict({"rgvDevStatus": 3}, **item, idle=started, order=None, charged=time.time())


def charge(robot, now):
    """On the charger the battery rises one point a second, up to 100."""
    if robot["rgvDevStatus"] == 13 and not robot["order"]:
        gained = int(now - robot["charged"])
        robot["batteryLevel"] = min(100, robot["batteryLevel"] + gained)
        robot["charged"] += gained


def settle(robot, now):
    """Finish the robot's order once its time is up; charge it while it stands on the charger."""
    order = robot["order"]
    if order and now >= order["doneAt"]:
        robot["currNode"] = order.get("actionNodeName") or robot["currNode"]
        if order.get("taskType") == 1:
            robot["hasPacket"] = True
        elif order.get("taskType") == 2:
            robot["hasPacket"] = False
        robot["rgvDevStatus"] = 13 if order.get("taskType") == 3 else 3
        robot["charged"] = order["doneAt"]
        robot["order"] = None
        robot["idle"] = order["doneAt"]
        print("[RCS] %s finished %s at %s" % (robot["robotName"], order.get("taskNo"), robot["currNode"]), flush=True)
    charge(robot, now)


def status(robot, now):
    settle(robot, now)
    order = robot["order"]
    return {
        "robotName": robot["robotName"], "currNode": robot["currNode"], "hasPacket": robot["hasPacket"],
        "taskNo": order["taskNo"] if order else "none", "batteryLevel": robot["batteryLevel"],
        "rgvDevStatus": 1 if order else robot["rgvDevStatus"], "currStatus": "NODE_MOVING" if order else "ROBOT_STAND_BY",
        "stateTime": int(now * 1000), "idleTime": stamp(robot["idle"]), "direction": 0, "reserveStatus": 0,
        "trayStatus": 4, "hasPallet": 1 if robot["hasPacket"] else 0,
        "currRoutes": [], "retainNodes": [order["actionNodeName"]] if order else [], "passedNodes": [], "avoidNodes": [],
    }


def known(body):
    robot = ROBOTS.get(body.get("robotName"))
    if robot is None:
        return None, {"code": 500, "msg": "unknown robot %s" % body.get("robotName")}
    return robot, None


def rcs_push(body, now):
    robot, error = known(body)
    if error:
        return error
    settle(robot, now)
    coordinates(body.get("actionNodeName"))
    robot["order"] = dict(body, doneAt=now + ARGS.order_seconds)
    return {"code": 200, "msg": "accepted"}


def rcs_cancel(body, now):
    if not body.get("robotName"):
        return {"code": 200, "msg": "no robot, nothing to stop"}
    return rcs_stop(body, now)


def rcs_stop(body, now):
    robot, error = known(body)
    if error:
        return error
    settle(robot, now)
    if robot["order"]:
        robot["order"] = None
        robot["idle"] = now
    return {"code": 200, "msg": "ok"}


def rcs_known(body, now):
    robot, error = known(body)
    return error or {"code": 200, "msg": "ok"}


def rcs_routes(body, now):
    answer = []
    for task in body.get("taskList") or []:
        dist = distance(task.get("startNode"), task.get("destNode"))
        answer.append({"robotName": task.get("robotName"), "routes": [{"dist": dist}]})
    return {"code": 200, "msg": "ok", "data": {"taskList": answer}}


def mode_status(body, now):
    return {"code": 200, "msg": STATE["runMode"]}


def mode_change(body, now):
    STATE["runMode"] = body.get("runMode") or STATE["runMode"]
    return {"code": 200, "msg": STATE["runMode"]}


def echo(body, now):
    return {"code": 200, "msg": "ok", "data": body}


ROUTES = {
    "/rcs/robot/status": lambda body, now: {"code": 200, "data": [status(r, now) for r in ROBOTS.values()]},
    "/rcs/task/push": rcs_push,
    "/rcs/task/cancel": rcs_cancel,
    "/rcs/task/retry": rcs_known,
    "/rcs/robot/restore": rcs_stop,
    "/rcs/robot/calcRoutes": rcs_routes,
    "/rcs/mode/status": mode_status,
    "/rcs/mode/change": mode_change,
    "/rcs/route/nodeStatus": echo,
    "/rcs/route/blockOrLockNode": echo,
    "/rcs/robot/lifterStatus": echo,
    "/rcs/robot/takenAction": echo,
    "/rcs/robot/relocateRobot": echo,
    "/wms/task/status": echo,
    "/wms/node/check": echo,
    "/wms/route/check": echo,
    "/wms/loc/status": echo,
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        route = ROUTES.get(self.path)
        try:
            body = json.loads(raw or b"{}")
            with LOCK:
                answer = route(body, time.time()) if route else None
            code = 200 if route else 404
            answer = answer or {"code": 404, "msg": "no such path %s" % self.path}
        except Exception as error:  # a body it cannot use
            code, answer = 200, {"code": 500, "msg": str(error)}
        if self.path != "/rcs/robot/status":
            print("[%s] %s %s -> %s" % (self.path.split("/")[1].upper(), self.path, raw.decode(), json.dumps(answer)), flush=True)
        data = json.dumps(answer).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    global ARGS
    parser = argparse.ArgumentParser(description="Stand-in for the WMS and the RCS")
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--robots", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "robots.json"))
    parser.add_argument("--order-seconds", type=float, default=3.0)
    ARGS = parser.parse_args()
    load_robots(ARGS.robots)
    print("WMS/RCS stand-in on 127.0.0.1:%d with robots %s" % (ARGS.port, ", ".join(ROBOTS)), flush=True)
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
