package com.dorralin.mlops.stubs;

import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.GetSubscriptionRequest;
import com.google.pubsub.v1.GetTopicRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.PullResponse;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.SubscriberGrpc;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.Topic;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Google Cloud Pub/Sub service (no emulator is served by a package registry), on
 * loopback, for the library's PubSubSpooler and PubSubHelper. Topics, subscriptions and messages
 * live in memory. A published message goes to every subscription of its topic and is pulled from
 * each until it is acknowledged; a pulled message comes back once its ack deadline has passed.
 */
public class PubSubServerStub {
    private final Server server;
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    /** Subscription name to its unacknowledged messages, oldest first. */
    private final Map<String, List<Delivery>> backlog = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    /** A message waiting in one subscription. */
    private static class Delivery {
        final PubsubMessage message;
        String ackId;
        long deadlineMillis;

        Delivery(PubsubMessage message) {
            this.message = message;
        }
    }

    public PubSubServerStub(String host, int port) throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
                .addService(new Publisher())
                .addService(new Subscriber())
                .build()
                .start();
    }

    public void stop() {
        server.shutdownNow();
    }

    public synchronized void createTopic(String project, String topic) {
        String name = "projects/" + project + "/topics/" + topic;
        topics.put(name, Topic.newBuilder().setName(name).build());
    }

    public synchronized void createSubscription(String project, String subscription, String topic) {
        String name = "projects/" + project + "/subscriptions/" + subscription;
        subscriptions.put(name, Subscription.newBuilder().setName(name)
                .setTopic("projects/" + project + "/topics/" + topic).setAckDeadlineSeconds(10).build());
        backlog.put(name, new ArrayList<>());
    }

    private static <T> void answer(StreamObserver<T> observer, T value, String missing) {
        if (value == null) {
            observer.onError(Status.NOT_FOUND.withDescription(missing + " not found").asRuntimeException());
        } else {
            observer.onNext(value);
            observer.onCompleted();
        }
    }

    private class Publisher implements PublisherGrpc.AsyncService, io.grpc.BindableService {
        @Override
        public io.grpc.ServerServiceDefinition bindService() {
            return PublisherGrpc.bindService(this);
        }

        @Override
        public void getTopic(GetTopicRequest request, StreamObserver<Topic> observer) {
            synchronized (PubSubServerStub.this) {
                answer(observer, topics.get(request.getTopic()), "Topic");
            }
        }

        @Override
        public void publish(PublishRequest request, StreamObserver<PublishResponse> observer) {
            PublishResponse.Builder response = PublishResponse.newBuilder();
            synchronized (PubSubServerStub.this) {
                if (!topics.containsKey(request.getTopic())) {
                    answer(observer, null, "Topic");
                    return;
                }
                long now = System.currentTimeMillis();
                // Each message is stored as given, whereas the real Pub/Sub service rejects with
                // INVALID_ARGUMENT a message that has neither data nor attributes.
                for (PubsubMessage message : request.getMessagesList()) {
                    String id = String.valueOf(nextId.getAndIncrement());
                    // Publish time keeps only whole seconds here, while the real service stamps it
                    // with sub-second precision.
                    PubsubMessage stored = message.toBuilder().setMessageId(id).setPublishTime(
                            Timestamp.newBuilder().setSeconds(now / 1000)).build();
                    subscriptions.values().stream()
                            .filter(subscription -> subscription.getTopic().equals(request.getTopic()))
                            .forEach(subscription -> backlog.get(subscription.getName()).add(new Delivery(stored)));
                    response.addMessageIds(id);
                }
            }
            answer(observer, response.build(), "Topic");
        }
    }

    private class Subscriber implements SubscriberGrpc.AsyncService, io.grpc.BindableService {
        @Override
        public io.grpc.ServerServiceDefinition bindService() {
            return SubscriberGrpc.bindService(this);
        }

        @Override
        public void getSubscription(GetSubscriptionRequest request, StreamObserver<Subscription> observer) {
            synchronized (PubSubServerStub.this) {
                answer(observer, subscriptions.get(request.getSubscription()), "Subscription");
            }
        }

        @Override
        public void pull(PullRequest request, StreamObserver<PullResponse> observer) {
            PullResponse.Builder response = PullResponse.newBuilder();
            synchronized (PubSubServerStub.this) {
                Subscription subscription = subscriptions.get(request.getSubscription());
                if (subscription == null) {
                    answer(observer, null, "Subscription");
                    return;
                }
                long now = System.currentTimeMillis();
                for (Delivery delivery : backlog.get(subscription.getName())) {
                    // A maxMessages of zero makes this stub return an empty response at once,
                    // whereas the real service rejects a pull whose maxMessages is not positive.
                    if (response.getReceivedMessagesCount() >= request.getMaxMessages()) {
                        break;
                    }
                    if (delivery.ackId == null || delivery.deadlineMillis <= now) {
                        delivery.ackId = subscription.getName() + "#" + nextId.getAndIncrement();
                        delivery.deadlineMillis = now + subscription.getAckDeadlineSeconds() * 1000L;
                        response.addReceivedMessages(ReceivedMessage.newBuilder()
                                .setAckId(delivery.ackId).setMessage(delivery.message));
                    }
                }
            }
            answer(observer, response.build(), "Subscription");
        }

        @Override
        public void acknowledge(AcknowledgeRequest request, StreamObserver<Empty> observer) {
            synchronized (PubSubServerStub.this) {
                List<Delivery> deliveries = backlog.get(request.getSubscription());
                if (deliveries != null) {
                    deliveries.removeIf(delivery -> request.getAckIdsList().contains(delivery.ackId));
                }
                answer(observer, deliveries == null ? null : Empty.getDefaultInstance(), "Subscription");
            }
        }

        @Override
        public void modifyAckDeadline(ModifyAckDeadlineRequest request, StreamObserver<Empty> observer) {
            synchronized (PubSubServerStub.this) {
                List<Delivery> deliveries = backlog.get(request.getSubscription());
                if (deliveries != null) {
                    // Any deadline is applied here, whereas the real service accepts only values
                    // from 0 to 600 seconds and rejects others with INVALID_ARGUMENT.
                    long deadline = System.currentTimeMillis() + request.getAckDeadlineSeconds() * 1000L;
                    for (Delivery delivery : deliveries) {
                        if (request.getAckIdsList().contains(delivery.ackId)) {
                            delivery.deadlineMillis = deadline;
                        }
                    }
                }
                answer(observer, deliveries == null ? null : Empty.getDefaultInstance(), "Subscription");
            }
        }
    }
}
