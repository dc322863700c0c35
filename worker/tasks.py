"""The Celery tasks that the example and the tests call, with results over the RPC backend."""
import os

from celery import Celery

app = Celery('tasks', broker=os.environ.get('BROKER_URI', 'amqp://guest:guest@localhost:5672//'),
             backend='rpc://')


@app.task
def add(x, y):
    return x + y


@app.task
def fail(message):
    raise ValueError(message)
